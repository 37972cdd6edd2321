// Stand-in for PowerShell (pwsh / powershell.exe) with the Microsoft 365 modules and Microsoft Graph behind it. It
// takes the command line PowershellUtil gives (-NoProfile -Command "& 'dir/Script.ps1' -HostName 'h' -UserName 'u'
// -Password 'p' args...") and prints what each Microsoft 365 script of conf/scripts/powershell prints, from the tenant
// described in a properties file (the first argument; stubs/powershell/pwsh passes stubs/o365/tenant.properties or
// $O365_STANDIN_DATA). Wrong credentials give the scripts' error blocks.
package standin.o365;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stands in for PowerShell and the Microsoft 365 services. It loads the tenant properties file
 * named by the first argument and splits the last argument as a -Command line. Named parameters go
 * into a case-insensitive map and the other words into positional args. run then writes canned
 * output, picked by the script's file name, into out, which main prints once at the end.
 */
public class PowerShellStandIn
{
    static final String OFFICE365_FAILED = "Unable to connect to Microsoft 365.";//No I18N
    static final String EXO_FAILED = "Unable to connect to Exchange Online.";//No I18N
    static final String SPO_FAILED = "Unable to connect to SharePoint Online.";//No I18N
    static final String TEAMS_FAILED = "Unable to connect to Microsoft Teams.";//No I18N
    static final String HEALTH_FAILED = "Unable to connect to the Microsoft 365 service health API.";//No I18N
    static final String WRONG_USER = " The user name or password is incorrect.";//No I18N
    static final String WRONG_APP = " AADSTS7000215: Invalid client secret provided.";//No I18N

    private final Properties tenant = new Properties();
    private final Map<String, String> named = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> args = new ArrayList<String>();
    private final StringBuilder out = new StringBuilder();

    public static void main(String[] argv) throws Exception
    {
        PowerShellStandIn ps = new PowerShellStandIn();
        try (InputStream in = new FileInputStream(argv[0]))
        {
            ps.tenant.load(in);
        }
        List<String[]> tokens = tokens(argv[argv.length - 1]);
        File script = new File(tokens.size() > 1 ? tokens.get(1)[0] : "");
        // Only checks that the script file exists; its contents are never run, unlike PowerShell,
        // which would execute them. The output depends only on the file name and the tenant
        // properties.
        if (!"&".equals(tokens.get(0)[0]) || !script.isFile())
        {
            System.out.println("The term '" + script + "' is not recognized as a name of a cmdlet, function, script file, or executable program.");//No I18N
            System.exit(1);
        }
        for (int i = 2; i < tokens.size(); i++)
        {
            // Any bare word starting with "-" takes the next word as its value, because this code
            // never reads the script's param block. PowerShell binds by the declared parameters,
            // so a switch parameter there would take no value, while here it swallows the
            // following word.
            if (tokens.get(i)[1] == null && tokens.get(i)[0].startsWith("-") && i + 1 < tokens.size())
            {
                ps.named.put(tokens.get(i)[0].substring(1), tokens.get(++i)[0]);
            }
            else
            {
                ps.args.add(tokens.get(i)[0]);
            }
        }
        ps.run(script.getName());
        System.out.print(ps.out);
    }

    /** PowerShell's words: bare, or single-quoted with '' for a quote; {word, null} for a bare one. */
    static List<String[]> tokens(String line)
    {
        List<String[]> tokens = new ArrayList<String[]>();
        int i = 0;
        while (i < line.length())
        {
            if (Character.isWhitespace(line.charAt(i)))
            {
                i++;
                continue;
            }
            StringBuilder word = new StringBuilder();
            if (line.charAt(i) == '\'')
            {
                for (i++; i < line.length(); i++)
                {
                    if (line.charAt(i) == '\'' && (i + 1 >= line.length() || line.charAt(i + 1) != '\''))
                    {
                        break;
                    }
                    word.append(line.charAt(i));
                    i += line.charAt(i) == '\'' ? 1 : 0;
                }
                i++;
                tokens.add(new String[] { word.toString(), "quoted" });//No I18N
            }
            else
            {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
                {
                    word.append(line.charAt(i++));
                }
                tokens.add(new String[] { word.toString(), null });
            }
        }
        return tokens;
    }

    private void run(String script)
    {
        boolean user = tenant.getProperty("tenant").equals(named.get("HostName")) && tenant.getProperty("user").equals(named.get("UserName")) && tenant.getProperty("password").equals(named.get("Password"));//No I18N
        boolean app = tenant.getProperty("tenantid").equals(named.get("HostName")) && tenant.getProperty("clientid").equals(named.get("UserName")) && tenant.getProperty("clientsecret").equals(named.get("Password"));//No I18N
        switch (script)
        {
        case "Office365CheckConnectivity.ps1"://No I18N
            Map<String, String> failed = Map.of("Office365", OFFICE365_FAILED, "ExchangeOnline", EXO_FAILED, "SharepointOnline", SPO_FAILED, "MicrosoftTeams", TEAMS_FAILED);//No I18N
            for (String service : (args.isEmpty() ? "" : args.get(0)).split(","))
            {
                if (failed.containsKey(service))
                {
                    line(user ? service + " : Connection Successful." : "<--ErrorStarts-->Error : " + service + " : " + failed.get(service) + WRONG_USER + "<--ErrorEnds-->");//No I18N
                }
            }
            break;
        case "Office365Metrics.ps1"://No I18N
            if (connected(user, OFFICE365_FAILED + WRONG_USER))
            {
                Map<String, String> users = values("user.");//No I18N
                int licensed = 0;
                for (String skus : users.values())
                {
                    licensed += "-".equals(skus) ? 0 : 1;
                }
                line("TotalUsers=" + users.size());//No I18N
                line("LicensedUsers=" + licensed);//No I18N
                line("<--table Licenses starts-->");//No I18N
                line("SkuPartNumber|ActiveUnits|ConsumedUnits");//No I18N
                for (Map.Entry<String, String> sku : values("sku.").entrySet())//No I18N
                {
                    int consumed = 0;
                    for (String skus : users.values())
                    {
                        consumed += List.of(skus.split(",")).contains(sku.getKey()) ? 1 : 0;
                    }
                    line(sku.getKey() + "|" + sku.getValue() + "|" + consumed);
                }
                line("<--table Licenses ends-->");//No I18N
            }
            break;
        case "ExchangeOnlineMetrics.ps1"://No I18N
            if (connected(user, EXO_FAILED + WRONG_USER))
            {
                exchange(List.of((args.isEmpty() ? "" : args.get(0)).split(",")));
            }
            break;
        case "SharepointOnlineMetrics.ps1"://No I18N
            if (connected(user, SPO_FAILED + WRONG_USER))
            {
                Map<String, String> sites = values("site.");//No I18N
                long used = 0;
                for (String site : sites.values())
                {
                    used += Long.parseLong(site.split(",")[0]);
                }
                line("TotalSites=" + sites.size());//No I18N
                line("StorageUsedMB=" + used);//No I18N
                line("<--table Sites starts-->");//No I18N
                line("Url|StorageUsedMB|StorageQuotaMB");//No I18N
                for (Map.Entry<String, String> site : sites.entrySet())
                {
                    line(site.getKey() + "|" + site.getValue().replace(',', '|'));
                }
                line("<--table Sites ends-->");//No I18N
            }
            break;
        case "MicrosoftTeamsPowershellMetrics.ps1"://No I18N
            if (connected(user, TEAMS_FAILED + WRONG_USER))
            {
                Map<String, String> teams = values("team.");//No I18N
                int open = 0, archived = 0;
                for (String team : teams.values())
                {
                    open += team.startsWith("Public,") ? 1 : 0;//No I18N
                    archived += team.endsWith(",true") ? 1 : 0;//No I18N
                }
                line("TotalTeams=" + teams.size());//No I18N
                line("PublicTeams=" + open);//No I18N
                line("PrivateTeams=" + (teams.size() - open));//No I18N
                line("ArchivedTeams=" + archived);//No I18N
                line("<--table Teams starts-->");//No I18N
                line("DisplayName|Visibility|Archived");//No I18N
                for (Map.Entry<String, String> team : teams.entrySet())
                {
                    line(team.getKey() + "|" + team.getValue().replace(',', '|'));
                }
                line("<--table Teams ends-->");//No I18N
            }
            break;
        case "MicrosoftTeamsAPIMetrics.ps1"://No I18N
            if (connected(app, TEAMS_FAILED + WRONG_APP))
            {
                for (Map.Entry<String, String> usage : values("usage.").entrySet())//No I18N
                {
                    line(usage.getKey() + "=" + usage.getValue());
                }
            }
            break;
        case "Office365ServiceHealth.ps1"://No I18N
            if (connected(app, HEALTH_FAILED + WRONG_APP))
            {
                line("<--table ServiceHealth starts-->");//No I18N
                line("Service|Status");//No I18N
                for (Map.Entry<String, String> health : values("health.").entrySet())//No I18N
                {
                    if (args.stream().anyMatch(a -> a.equalsIgnoreCase("MS365") || a.equalsIgnoreCase(health.getKey())))//No I18N
                    {
                        line(health.getKey() + "|" + health.getValue());
                    }
                }
                line("<--table ServiceHealth ends-->");//No I18N
            }
            break;
        default:
            // An unrecognised script name prints this fixed line and still exits normally.
            // PowerShell would instead run whatever the script contains.
            line("The stand-in knows no script " + script);//No I18N
        }
    }

    /** Mailboxes: mailbox.NAME=size MB,items,last logon in days ago (- for never). */
    private void exchange(List<String> lists)
    {
        Map<String, String> mailboxes = values("mailbox.");//No I18N
        long size = 0;
        for (String box : mailboxes.values())
        {
            size += Long.parseLong(box.split(",")[0]);
        }
        line("TotalMailboxes=" + mailboxes.size());//No I18N
        line("TotalMailboxSizeMB=" + size);//No I18N
        if (lists.contains("TopMailboxes"))//No I18N
        {
            line("<--table TopMailboxes starts-->");//No I18N
            line("DisplayName|TotalItemSizeMB|ItemCount");//No I18N
            mailboxes.entrySet().stream().sorted((a, b) -> Long.compare(Long.parseLong(b.getValue().split(",")[0]), Long.parseLong(a.getValue().split(",")[0]))).limit(10)
                .forEach(e -> line(e.getKey() + "|" + e.getValue().split(",")[0] + "|" + e.getValue().split(",")[1]));
            line("<--table TopMailboxes ends-->");//No I18N
        }
        if (lists.contains("InactiveMailboxes"))//No I18N
        {
            line("<--table InactiveMailboxes starts-->");//No I18N
            line("DisplayName|LastLogonTime");//No I18N
            for (Map.Entry<String, String> box : mailboxes.entrySet())
            {
                String days = box.getValue().split(",")[2];
                if ("-".equals(days) || Integer.parseInt(days) > 30)
                {
                    line(box.getKey() + "|" + ("-".equals(days) ? "-" : LocalDate.now().minusDays(Integer.parseInt(days)).toString()));
                }
            }
            line("<--table InactiveMailboxes ends-->");//No I18N
        }
    }

    private boolean connected(boolean ok, String error)
    {
        if (!ok)
        {
            line("<--ErrorStarts-->Error : " + error + "<--ErrorEnds-->");//No I18N
        }
        return ok;
    }

    private Map<String, String> values(String prefix)
    {
        Map<String, String> values = new TreeMap<String, String>();
        for (String key : tenant.stringPropertyNames())
        {
            if (key.startsWith(prefix))
            {
                values.put(key.substring(prefix.length()), tenant.getProperty(key).trim());
            }
        }
        return values;
    }

    private void line(String text)
    {
        out.append(text).append(System.lineSeparator());
    }
}
