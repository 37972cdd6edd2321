// Stand-in for the WebNMS utilities' string helpers (com.adventnet.utilities.stringutils.StrUtil).
package com.adventnet.utilities.stringutils;

public class StrUtil
{
    /** Breaks every run of more than width characters without a separator by inserting the separator. */
    public static String wrapWord(String text, int width, String separator)
    {
        if (text == null || width <= 0)
        {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int run = 0;
        for (char c : text.toCharArray())
        {
            if (separator.indexOf(c) != -1 || Character.isWhitespace(c))
            {
                run = 0;
            }
            else if (run == width)
            {
                out.append(separator);
                run = 0;
            }
            out.append(c);
            if (separator.indexOf(c) == -1 && !Character.isWhitespace(c))
            {
                run++;
            }
        }
        return out.toString();
    }
}
