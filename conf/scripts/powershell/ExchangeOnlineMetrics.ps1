# Exchange Online metrics: mailbox count and size; $args[0] may ask for TopMailboxes and/or InactiveMailboxes
# (comma-separated), $args[1] = true uses the EXO cmdlets.
param([string]$HostName, [string]$UserName, [string]$Password)
$cred = New-Object System.Management.Automation.PSCredential($UserName, (ConvertTo-SecureString $Password -AsPlainText -Force))
try {
    Connect-ExchangeOnline -Credential $cred -ShowBanner:$false -ErrorAction Stop
} catch {
    Write-Output "<--ErrorStarts-->Error : Unable to connect to Exchange Online. $($_.Exception.Message)<--ErrorEnds-->"
    exit
}
$lists = "$($args[0])" -split ","
if ("$($args[1])" -eq "true") { $stats = @(Get-EXOMailbox -ResultSize Unlimited | Get-EXOMailboxStatistics -PropertySets All) }
else { $stats = @(Get-Mailbox -ResultSize Unlimited | Get-MailboxStatistics) }
$rows = foreach ($s in $stats) {
    [pscustomobject]@{ Name = $s.DisplayName; SizeMB = [math]::Round($s.TotalItemSize.Value.ToBytes() / 1MB); Items = $s.ItemCount; LastLogon = $s.LastLogonTime }
}
Write-Output "TotalMailboxes=$($rows.Count)"
Write-Output "TotalMailboxSizeMB=$(($rows | Measure-Object SizeMB -Sum).Sum + 0)"
if ($lists -contains "TopMailboxes") {
    Write-Output "<--table TopMailboxes starts-->"
    Write-Output "DisplayName|TotalItemSizeMB|ItemCount"
    foreach ($r in ($rows | Sort-Object SizeMB -Descending | Select-Object -First 10)) { Write-Output "$($r.Name)|$($r.SizeMB)|$($r.Items)" }
    Write-Output "<--table TopMailboxes ends-->"
}
if ($lists -contains "InactiveMailboxes") {
    Write-Output "<--table InactiveMailboxes starts-->"
    Write-Output "DisplayName|LastLogonTime"
    foreach ($r in ($rows | Where-Object { $_.LastLogon -eq $null -or $_.LastLogon -lt (Get-Date).AddDays(-30) })) {
        $last = if ($r.LastLogon) { $r.LastLogon.ToString("yyyy-MM-dd") } else { "-" }
        Write-Output "$($r.Name)|$last"
    }
    Write-Output "<--table InactiveMailboxes ends-->"
}
Disconnect-ExchangeOnline -Confirm:$false
