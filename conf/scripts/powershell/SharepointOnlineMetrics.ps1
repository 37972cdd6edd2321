# SharePoint Online metrics: sites and their storage.
param([string]$HostName, [string]$UserName, [string]$Password)
$cred = New-Object System.Management.Automation.PSCredential($UserName, (ConvertTo-SecureString $Password -AsPlainText -Force))
try {
    Connect-SPOService -Url "https://$HostName-admin.sharepoint.com" -Credential $cred -ErrorAction Stop
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to SharePoint Online. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
$sites = @(Get-SPOSite -Limit All)
Write-Output "TotalSites=$($sites.Count)"
Write-Output "StorageUsedMB=$(($sites | Measure-Object StorageUsageCurrent -Sum).Sum + 0)"
Write-Output "<--table Sites starts-->"
Write-Output "Url|StorageUsedMB|StorageQuotaMB"
foreach ($s in $sites) { Write-Output "$($s.Url)|$($s.StorageUsageCurrent)|$($s.StorageQuota)" }
Write-Output "<--table Sites ends-->"
Disconnect-SPOService
