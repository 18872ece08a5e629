package co.callavan.xbans.command;

import co.callavan.xbans.model.Length;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The punishment-command grammar: a target, optional flags, an optional length,
 * an optional template and the free-text reason.
 *
 * <pre>{@code <target> [-s] [-S] [-p] [-I] [server:<name>|-g] [--] length? [template] reason+}</pre>
 */

public record Args(String target, boolean silent, boolean extraSilent, boolean publicFlag,
                   boolean ip, String scope, Length length, String template, String reason,
                   String badLength) {

    /** Whether the word names the global scope. */
    public static boolean isGlobal(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "*", "global", "all" -> true;
            default -> false;
        };
    }

    /** Whether the word names this server only. */
    public static boolean isLocal(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "local", "this" -> true;
            default -> false;
        };
    }

    /**
     * @param parseLength whether a length may follow the flags
     * @param isTemplate  tests a lowercased word for a template name
     */
    public static Args parse(String[] args, boolean parseLength, Predicate<String> isTemplate) {
        // Returns null, not an empty Args, when there is no target or it is blank.
        if (args.length == 0 || args[0].isBlank()) return null;

        boolean silent = false, extraSilent = false, publicFlag = false, ip = false;
        String scope = null;
        List<String> words = new ArrayList<>();
        boolean reasonMode = false;

        // Starts at 1 because args[0] is always the target; flags are recognised anywhere before
        // "--".
        for (int i = 1; i < args.length; i++) {
            String word = args[i];
            if (word.isEmpty()) continue;            // skip empty words
            if (reasonMode) { words.add(word); continue; }
            switch (word) {
                case "--" -> reasonMode = true;      // take the rest literally, flags included
                case "-s" -> silent = true;
                case "-S" -> extraSilent = true;
                case "-p" -> publicFlag = true;
                // Scope flags overwrite each other, so the last of -g and server:<name> wins.
                case "-g" -> scope = "*";
                case "-I" -> ip = true;
                default -> {
                    // "server:" with no name after it is not a scope and stays in the word pool.
                    if (word.toLowerCase(Locale.ROOT).startsWith("server:") && word.length() > 7) {
                        scope = word.substring(7);
                    } else {
                        words.add(word);
                    }
                }
            }
        }

        // First thing in the pool is the duration. A duration attempt that fails to
        // parse is CONSUMED - its text is the error, not the reason.
        Length length = null;
        String lengthError = null;
        int pos = 0;
        if (parseLength && !words.isEmpty()) {
            String first = words.get(0);
            try {
                // Joins a spaced amount and unit, so "1 d" is parsed as "1d" and consumes two
                // words.
                if (words.size() > 1 && SPACED_AMOUNT.matcher(first).matches() && Length.isUnit(words.get(1))) {
                    length = Length.parse(first + words.get(1));
                    pos = length == null ? 0 : 2;
                } else {
                    length = Length.parse(first);
                    pos = length == null ? 0 : 1;
                }
            } catch (IllegalArgumentException e) {
                lengthError = first; // consumed: an unparsable length is an error, not a reason
                pos = 1;
            }
            // A word the parser returned null for is still treated as a bad length if it has the
            // shape of one, so it never leaks into the reason.
            if (length == null && lengthError == null && looksLikeLength(first)) {
                lengthError = first; // walks like a length; so we consume it
                pos = 1;
            }
        }

        String template = null;
        // A template is only recognised directly after the length, or first if there is none, and
        // is stored lowercased.
        if (pos < words.size() && isTemplate.test(words.get(pos).toLowerCase(Locale.ROOT))) {
            template = words.get(pos++).toLowerCase(Locale.ROOT);
        }

        // Remaining words are joined with single spaces; null when nothing is left.
        String reason = pos < words.size() ? String.join(" ", words.subList(pos, words.size())) : null;
        return new Args(args[0], silent, extraSilent, publicFlag, ip, scope, length, template,
                reason, lengthError);
    }

    // "1 d": an amount with its unit as the next word
    private static final Pattern SPACED_AMOUNT = Pattern.compile("\\d+(\\.\\d+)?");

    // short words that look like a length even when they don't parse as one
    private static final Pattern LENGTHISH = Pattern.compile("\\d[\\d.smhdwoy]*[smhdwoy][\\d.smhdwoy]*");
    private static boolean looksLikeLength(String word) {
        // Words longer than 8 characters never count as length-like. A word such as "3dd" matches
        // the pattern and, if Length.parse rejects it, becomes badLength.
        return word.length() <= 8 && LENGTHISH.matcher(word.toLowerCase(Locale.ROOT)).matches();
    }
}
