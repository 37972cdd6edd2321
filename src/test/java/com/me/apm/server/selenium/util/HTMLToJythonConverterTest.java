package com.me.apm.server.selenium.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class HTMLToJythonConverterTest
{
    private static String row(String cmd, String target, String value)
    {
        return "<tr><td>" + cmd + "</td><td>" + target + "</td><td>" + value + "</td></tr>";
    }

    private static String html(String baseUrl, String rows)
    {
        return "<html><head><link rel=\"selenium.base\" href=\"" + baseUrl + "\" /><title>shop</title></head><body>"
            + "<table><thead><tr><td>shop</td></tr></thead><tbody>" + rows + "</tbody></table></body></html>";
    }

    @Test
    void seleniumHtmlTestCaseBecomesScriptWithCommandsInOrder()
    {
        HTMLToJythonConverter converter = new HTMLToJythonConverter();
        converter.setSeleniumTestCase(true);
        Properties result = converter.getJythonScript(html("http://127.0.0.1:8080/shop?lang=en",
            row("open", "/", "") + row("type", "id=q", "shoes") + row("clickAndWait", "id=go", "")), false);

        assertEquals("http://127.0.0.1:8080/shop?lang=en", result.get("baseURL"));
        String script = (String) result.get("jythonScript");
        int load = script.indexOf("load_page");
        int type = script.indexOf("set_text_by_id");
        int click = script.indexOf("click_element_by_id");
        assertTrue(load >= 0 && type > load && click > type, script);
        assertTrue(script.contains("shoes"), script);
    }

    @Test
    void jsonTestCaseBecomesScript()
    {
        String json = "{\"url\":\"http://127.0.0.1:8080\",\"tests\":[{\"name\":\"login\",\"commands\":["
            + "{\"command\":\"open\",\"target\":\"/login\",\"value\":\"\",\"targets\":[]},"
            + "{\"command\":\"click\",\"target\":\"name=submit\",\"value\":\"\",\"targets\":[[\"name=submit\",\"name\"]]}]}]}";
        HTMLToJythonConverter converter = new HTMLToJythonConverter();
        converter.setSeleniumTestCase(true);
        Properties result = converter.getJythonScript(json, true);

        String script = (String) result.get("jythonScript");
        assertTrue(script.indexOf("load_page") < script.indexOf("click_element_by_name"), script);
        assertFalse((Boolean) result.get("errorParsingScript"));
    }

    @Test
    void longBaseUrlIsShortenedOnlyInTheStepMap()
    {
        String base = "http://127.0.0.1:8080/" + "a".repeat(300);
        HTMLToJythonConverter converter = new HTMLToJythonConverter();
        converter.setSeleniumTestCase(true);
        Properties result = converter.getJythonScript(html(base,
            row("clickAndWait", "id=one", "") + row("clickAndWait", "id=two", "") + row("open", "/next", "")), false);

        String script = (String) result.get("jythonScript");
        assertTrue(script.contains("load_page(\"" + base + "/next\")"), script);
        for (Object url : ((Map<?, ?>) result.get("stepURLMapper")).values())
        {
            assertTrue(((String) url).length() <= 253);
        }
    }

    @Test
    void brokenJsonGivesNull()
    {
        assertNull(new HTMLToJythonConverter().getJythonScript("{not json", true));
    }

    @Test
    void headLinkWithoutHrefGivesNullNotAScriptWithoutItsSteps()
    {
        String html = "<html><head><link><title>shop</title></head><body>"
            + "<table><thead><tr><td>shop</td></tr></thead><tbody>" + row("open", "/", "") + "</tbody></table></body></html>";
        assertNull(new HTMLToJythonConverter().getJythonScript(html, false));
    }
}
