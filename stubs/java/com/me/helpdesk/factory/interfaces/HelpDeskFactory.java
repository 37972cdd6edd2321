// Stand-in for the help-desk framework's HelpDeskFactory (the mediators take one; none is needed here).
package com.me.helpdesk.factory.interfaces;

public interface HelpDeskFactory
{
}
