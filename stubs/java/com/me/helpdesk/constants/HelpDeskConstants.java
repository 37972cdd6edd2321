// Stand-in for the help-desk framework's constants.
package com.me.helpdesk.constants;

public interface HelpDeskConstants
{
}
