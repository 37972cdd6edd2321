package com.adventnet.appmanager.server.framework.extprod.notification;

public class AddOnsNotificationUtil
{
    /** The kinds of add-on notices; HD_PRODUCT_STATUS: the help desk went down or came back. */
    public static enum NotificationType
    {
        HD_PRODUCT_STATUS
    }
}
