# Tenant metrics of a Microsoft 365 account: users, licensed users and the licences.
param([string]$HostName, [string]$UserName, [string]$Password)
$cred = New-Object System.Management.Automation.PSCredential($UserName, (ConvertTo-SecureString $Password -AsPlainText -Force))
try {
    Connect-MsolService -Credential $cred -ErrorAction Stop
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to Microsoft 365. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
$users = @(Get-MsolUser -All)
Write-Output "TotalUsers=$($users.Count)"
Write-Output "LicensedUsers=$(@($users | Where-Object { $_.IsLicensed }).Count)"
Write-Output "<--table Licenses starts-->"
Write-Output "SkuPartNumber|ActiveUnits|ConsumedUnits"
foreach ($sku in Get-MsolAccountSku) { Write-Output "$($sku.SkuPartNumber)|$($sku.ActiveUnits)|$($sku.ConsumedUnits)" }
Write-Output "<--table Licenses ends-->"
