/*
 * Checks that DesModel encryption with a key string round-trips text through lowercase hex, that
 * empty text stays empty both ways, and that a different key does not recover the text.
 */
package com.talrivex.datakeeper.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DesModelTest
{
    @Test
    public void encryptThenDecryptGivesTextBack() throws Exception
    {
        for (String text : new String[] { "develop", "report password 2026" })
        {
            String hex = DesModel.encrypt(text, "datakey1");
            // Each 16 hex characters is one 8-byte block: the 7-byte "develop" fills one block and
            // the 20-byte second text needs three.
            assertTrue(hex, hex.matches("([0-9a-f]{16})+"));
            assertEquals(text, DesModel.decrypt(hex, "datakey1"));
        }
    }

    @Test
    public void emptyTextStaysEmpty() throws Exception
    {
        assertEquals("", DesModel.encrypt("", "datakey1"));
        assertEquals("", DesModel.decrypt("", "datakey1"));
    }

    @Test
    public void otherKeyDoesNotDecrypt() throws Exception
    {
        String hex = DesModel.encrypt("develop", "datakey1");
        assertNotEquals("develop", DesModel.decrypt(hex, "otherkey"));
    }
}
