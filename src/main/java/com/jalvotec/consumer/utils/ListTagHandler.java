package com.jalvotec.consumer.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Renders HTML lists, which Html.fromHtml leaves out: each &lt;li&gt; starts a new line with a
 * bullet in a &lt;ul&gt; or its number in an &lt;ol&gt;, indented by nesting depth.
 */
public class ListTagHandler implements Html.TagHandler {

    private static final String INDENT = "    ";
    private static final int UNORDERED = -1;

    /**
     * One entry per open list: UNORDERED, or the number of items seen so far in an ordered list.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase(Locale.US);
        if ("ul".equals(name) || "ol".equals(name)) {
            if (opening) {
                lists.push("ul".equals(name) ? UNORDERED : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if ("li".equals(name)) {
            if (opening) {
                newLine(output);
                for (int i = 1; i < lists.size(); i++) {
                    output.append(INDENT);
                }
                if (lists.isEmpty() || lists.peek() == UNORDERED) {
                    output.append("\u2022 ");
                } else {
                    int number = lists.pop() + 1;
                    lists.push(number);
                    output.append(String.valueOf(number)).append(". ");
                }
            } else {
                newLine(output);
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
