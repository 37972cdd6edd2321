// Stand-in for the IAM security library's RegexRule: one named regex of the security settings.
package com.adventnet.iam.security;

public class RegexRule
{
    private final String value;

    public RegexRule(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
