/*
 * Part of the AppCan host stand-in: one script line, uexELBtSDK.method('a','b',3); read into its
 * method name and its arguments as the engine hands them to the plug-in (all as strings).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class ScriptLine {
    final String method;
    final String[] args;

    private ScriptLine(String method, String[] args) {
        this.method = method;
        this.args = args;
    }

    static ScriptLine parse(String line) {
        String s = line.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        int open = s.indexOf('(');
        if (!s.startsWith("uexELBtSDK.") || open < 0 || !s.endsWith(")")) {
            throw new IllegalArgumentException("not a uexELBtSDK call: " + line);
        }
        String method = s.substring("uexELBtSDK.".length(), open).trim();
        String body = s.substring(open + 1, s.length() - 1);
        List<String> args = new ArrayList<>();
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder arg = new StringBuilder();
                for (i++; i < body.length() && body.charAt(i) != c; i++) {
                    // A backslash keeps the next character as it is, so '\n' gives n and not a
                    // newline as in JavaScript; a comma inside an unquoted argument ends it.
                    if (body.charAt(i) == '\\' && i + 1 < body.length()) {
                        i++;
                    }
                    arg.append(body.charAt(i));
                }
                i++;
                args.add(arg.toString());
            } else {
                int end = body.indexOf(',', i);
                end = end < 0 ? body.length() : end;
                args.add(body.substring(i, end).trim());
                i = end;
            }
        }
        return new ScriptLine(method, args.toArray(new String[0]));
    }
}
