// Stand-in for the help-desk framework's Mediator: the product's callbacks (connection and ticket settings, the
// desk going down and up, CI hooks).
package com.me.helpdesk.factory.handler.interfaces;

import java.util.List;
import java.util.Map;

import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.object.CISettings;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.TicketSettings;
import com.me.helpdesk.object.relationship.CIRelationShip;

public interface Mediator
{
    HelpDeskConnectionSettings getHelpDeskConnectionSettings();

    TicketSettings getTicketSettings();

    void hdDown();

    void hdUp();

    void hdSettingsChanged();

    boolean isHDSettingsChanged();

    boolean isAllowed(ConfigurationItemComposite ciComp);

    CISettings getCISettings();

    ConfigurationItemType getConfigurationItemType(ConfigurationItemComposite ciComp);

    List<CIRelationShip> getDeleteRelationShips(ConfigurationItemComposite ciComp);

    ConfigurationItemType getParentConfigurationItemType(ConfigurationItemType ciType);

    List<CIRelationShip> getRelationShips(ConfigurationItem ci);

    void setAdditionalMap(Map<String, String> additionalMap);

    Map<String, String> getAdditionalMap();
}
