# Microsoft Teams metrics from the Teams module: the teams by visibility and archive state.
param([string]$HostName, [string]$UserName, [string]$Password)
$cred = New-Object System.Management.Automation.PSCredential($UserName, (ConvertTo-SecureString $Password -AsPlainText -Force))
try {
    Connect-MicrosoftTeams -Credential $cred -ErrorAction Stop | Out-Null
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to Microsoft Teams. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
$teams = @(Get-Team)
Write-Output "TotalTeams=$($teams.Count)"
Write-Output "PublicTeams=$(@($teams | Where-Object { $_.Visibility -eq 'Public' }).Count)"
Write-Output "PrivateTeams=$(@($teams | Where-Object { $_.Visibility -eq 'Private' }).Count)"
Write-Output "ArchivedTeams=$(@($teams | Where-Object { $_.Archived }).Count)"
Write-Output "<--table Teams starts-->"
Write-Output "DisplayName|Visibility|Archived"
foreach ($t in $teams) { Write-Output "$($t.DisplayName)|$($t.Visibility)|$($t.Archived)" }
Write-Output "<--table Teams ends-->"
Disconnect-MicrosoftTeams
