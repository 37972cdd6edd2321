// Stand-in for the help-desk framework's constants.
package com.me.helpdesk.constants;

public interface HelpDeskConstants
{

    /** The file holding the id of the SDP Cloud CI-sync job that is still running (its first line). */
    String SDPCLOUD_JOBID_FILE = System.getProperty("webnms.rootdir", ".") + "/conf/SDPCloudJobId.txt";//No I18N

    /** What a CI sent to the desk is for: an add (the desk finds an existing CI by its CIID attribute and updates it). */
    enum Operation
    {
        add, update
    }
}
