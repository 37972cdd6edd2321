# Connectivity check of a Microsoft 365 account: $args[0] lists the services (Office365, ExchangeOnline,
# SharepointOnline, MicrosoftTeams), comma-separated. One line per service: "<service> : Connection Successful." or an
# error block.
param([string]$HostName, [string]$UserName, [string]$Password)
$cred = New-Object System.Management.Automation.PSCredential($UserName, (ConvertTo-SecureString $Password -AsPlainText -Force))
$failed = @{ Office365 = "Unable to connect to Microsoft 365."; ExchangeOnline = "Unable to connect to Exchange Online.";
    SharepointOnline = "Unable to connect to SharePoint Online."; MicrosoftTeams = "Unable to connect to Microsoft Teams." }
foreach ($service in ($args[0] -split ",")) {
    if (-not $failed.ContainsKey($service)) { continue }
    try {
        switch ($service) {
            "Office365" { Connect-MsolService -Credential $cred -ErrorAction Stop }
            "ExchangeOnline" { Connect-ExchangeOnline -Credential $cred -ShowBanner:$false -ErrorAction Stop; Disconnect-ExchangeOnline -Confirm:$false }
            "SharepointOnline" { Connect-SPOService -Url "https://$HostName-admin.sharepoint.com" -Credential $cred -ErrorAction Stop; Disconnect-SPOService }
            "MicrosoftTeams" { Connect-MicrosoftTeams -Credential $cred -ErrorAction Stop | Out-Null; Disconnect-MicrosoftTeams }
        }
        Write-Output "$service : Connection Successful."
    } catch {
        Write-Output "<--ErrorStarts-->Error : $service : $($failed[$service]) $($_.Exception.Message)<--ErrorEnds-->"
    }
}
