/*
 * Regenerates the RUM API key over a seeded old one. It checks the new key's format, that it is
 * stored encrypted in DBPOLL, and that only it passes isValidAPIKey.
 */
package com.calvodex.rum.apm.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;

class RUMConstantsTest
{
    @Test
    void regeneratedKeyIsStoredAndIsTheOnlyValidOne() throws Exception
    {
        TestDatabase.create("rumconstants");
        // The same key is given to the SQL AES decrypt below. The stored value is decrypted twice:
        // once in SQL with this key and once with AMEncryption.
        Constants.ENCODEKEY = "testencodekey";
        AMConnectionPool.executeUpdateStmt("insert into DBPOLL values ('RUM', 'old')");

        String key = RUMConstants.regenerateRUMAPIKey();

        // 'RUM' plus 32 letters or digits, 35 characters in all.
        assertTrue(key.matches("RUM[A-Za-z0-9]{32}"), key);
        String stored = DBUtil.getSingleDataFromDB("select " + DBQueryUtil.AES_DECRYPT("VALUESTRING", "'testencodekey'") + " from DBPOLL where KEYSTRING='RUM'");
        assertEquals(key, AMEncryption.decrypt(stored));
        assertTrue(RUMConstants.isValidAPIKey(key));
        // The same tail, lower-cased and one character longer, so it differs in length as well as
        // case.
        assertFalse(RUMConstants.isValidAPIKey("RUM" + key.substring(3).toLowerCase() + "x"));
        // Null gives false rather than an exception.
        assertFalse(RUMConstants.isValidAPIKey(null));
    }
}
