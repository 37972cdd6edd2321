# Service health of Microsoft 365 services from Microsoft Graph, with an app's credentials (HostName = tenant id,
# UserName = client id, Password = client secret). The arguments name the services; MS365 stands for all of them.
param([string]$HostName, [string]$UserName, [string]$Password)
try {
    $token = (Invoke-RestMethod -Method Post -Uri "https://login.microsoftonline.com/$HostName/oauth2/v2.0/token" -Body @{
        grant_type = "client_credentials"; client_id = $UserName; client_secret = $Password; scope = "https://graph.microsoft.com/.default" }).access_token
    $health = (Invoke-RestMethod -Headers @{ Authorization = "Bearer $token" } -Uri "https://graph.microsoft.com/v1.0/admin/serviceAnnouncement/healthOverviews").value
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to the Microsoft 365 service health API. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
Write-Output "<--table ServiceHealth starts-->"
Write-Output "Service|Status"
foreach ($h in $health) {
    if ($args -contains "MS365" -or $args -contains $h.service) { Write-Output "$($h.service)|$($h.status)" }
}
Write-Output "<--table ServiceHealth ends-->"
