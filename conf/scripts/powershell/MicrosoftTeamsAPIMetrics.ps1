# Microsoft Teams usage of the last 7 days from Microsoft Graph, with an app's credentials
# (HostName = tenant id, UserName = client id, Password = client secret).
param([string]$HostName, [string]$UserName, [string]$Password)
try {
    $token = (Invoke-RestMethod -Method Post -Uri "https://login.microsoftonline.com/$HostName/oauth2/v2.0/token" -Body @{
        grant_type = "client_credentials"; client_id = $UserName; client_secret = $Password; scope = "https://graph.microsoft.com/.default" }).access_token
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to Microsoft Teams. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
$csv = Invoke-RestMethod -Headers @{ Authorization = "Bearer $token" } -Uri "https://graph.microsoft.com/v1.0/reports/getTeamsUserActivityCounts(period='D7')"
$days = @($csv.TrimStart([char]0xFEFF) | ConvertFrom-Csv)
foreach ($name in "Team Chat Messages", "Private Chat Messages", "Calls", "Meetings") {
    Write-Output "$($name -replace ' ', '')=$(($days | Measure-Object -Property $name -Sum).Sum + 0)"
}
