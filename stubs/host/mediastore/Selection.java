// Part of the stand-in for Android's media store (see MediaStoreProvider): evaluates the SQL selection and sort
// order that callers pass to ContentResolver.query/delete on one row at a time, as the media store's SQLite would.
// Supported: column names, 'text' and numeric literals, NULL, ? arguments, parentheses, AND, OR, NOT,
// = == != <> < <= > >=, [NOT] LIKE (with ESCAPE), [NOT] REGEXP (a Java regex that must match the whole value, as
// ICU's REGEXP does), [NOT] IN (list), IS [NOT] NULL, COLLATE NOCASE; sort: columns with ASC/DESC and an optional
// LIMIT n [OFFSET m].
package host.mediastore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a selection once into a tree of lambdas, then evaluates that tree per row through a
 * function that returns a column's value. Each predicate yields 1L, 0L or null. MediaStoreProvider
 * reaches it only through parse(), isTrue() and parseOrder().
 */
final class Selection {

    /** A parsed expression; a row gives a column's value (Long, Double, String or null) by name. */
    interface Expr {
        Object eval(Function<String, Object> row);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\"(?:[^\"]|\"\")*\")|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z_0-9.]*)|"
                    + "(==|!=|<>|<=|>=|[=<>(),?]))");

    private final List<String> tokens = new ArrayList<>();
    private final String[] args;
    private final Map<String, Pattern> patterns = new HashMap<>();
    private int pos;
    private int argIndex;

    private Selection(String text, String[] args) {
        this.args = args;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && !text.substring(at).trim().isEmpty()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("Cannot read the selection at: " + text.substring(at));
            }
            tokens.add(m.group().trim());
            at = m.end();
        }
    }

    /** Parses a selection; a null or empty one matches every row. */
    static Expr parse(String selection, String[] selectionArgs) {
        if (selection == null || selection.trim().isEmpty()) {
            return row -> 1L;
        }
        Selection parser = new Selection(selection, selectionArgs);
        Expr expr = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos) + "' in: " + selection);
        }
        return expr;
    }

    static boolean isTrue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            Double d = toNumber(value);
            return d != null && d != 0;
        }
        return false;
    }

    // ---- grammar ----

    private Expr or() {
        Expr left = and();
        while (accept("OR")) {
            Expr a = left, b = and();
            left = row -> truth(isTrue(a.eval(row)) || isTrue(b.eval(row)));
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (accept("AND")) {
            Expr a = left, b = not();
            left = row -> truth(isTrue(a.eval(row)) && isTrue(b.eval(row)));
        }
        return left;
    }

    private Expr not() {
        if (accept("NOT")) {
            Expr e = not();
            // NOT of a NULL operand gives 1 here, because isTrue(null) is false. SQLite gives NULL
            // instead, so a row SQLite would drop passes here.
            return row -> truth(!isTrue(e.eval(row)));
        }
        return predicate();
    }

    private Expr predicate() {
        Expr left = operand();
        boolean negate = accept("NOT");
        if (accept("LIKE")) {
            Expr pattern = operand();
            Expr escape = accept("ESCAPE") ? operand() : null;
            return row -> {
                Object value = left.eval(row), p = pattern.eval(row);
                if (value == null || p == null) return null;
                String esc = escape == null ? null : String.valueOf(escape.eval(row));
                return truth(negate != likePattern(String.valueOf(p), esc).matcher(text(value)).matches());
            };
        }
        if (accept("REGEXP")) {
            Expr pattern = operand();
            return row -> {
                Object value = left.eval(row), p = pattern.eval(row);
                if (value == null || p == null) return null;
                Pattern compiled = patterns.computeIfAbsent(String.valueOf(p), Pattern::compile);
                return truth(negate != compiled.matcher(text(value)).matches());
            };
        }
        if (accept("IN")) {
            expect("(");
            List<Expr> list = new ArrayList<>();
            do {
                list.add(operand());
            } while (accept(","));
            expect(")");
            return row -> {
                Object value = left.eval(row);
                if (value == null) return null;
                boolean found = false;
                for (Expr e : list) {
                    Object other = e.eval(row);
                    if (other != null && compare(value, other, false) == 0) found = true;
                }
                // A NULL in the list never makes the result NULL here: a miss gives 0, or 1 under
                // NOT IN. SQLite gives NULL for a miss when the list holds a NULL, so there NOT IN
                // keeps no such row.
                return truth(negate != found);
            };
        }
        if (negate) {
            throw new IllegalArgumentException("Expected LIKE, REGEXP or IN after NOT");
        }
        if (accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            return row -> truth(isNot != (left.eval(row) == null));
        }
        String op = peek();
        if (op != null && op.matches("==|=|!=|<>|<=|>=|<|>")) {
            pos++;
            Expr right = operand();
            boolean noCase = collateNoCase();
            return row -> {
                Object a = left.eval(row), b = right.eval(row);
                if (a == null || b == null) return null;
                int c = compare(a, b, noCase);
                switch (op) {
                    case "=":
                    case "==":
                        return truth(c == 0);
                    case "!=":
                    case "<>":
                        return truth(c != 0);
                    case "<":
                        return truth(c < 0);
                    case "<=":
                        return truth(c <= 0);
                    case ">":
                        return truth(c > 0);
                    default:
                        return truth(c >= 0);
                }
            };
        }
        return left;
    }

    private Expr operand() {
        String t = next();
        if (t.equals("(")) {
            Expr e = or();
            expect(")");
            return e;
        }
        if (t.equals("?")) {
            if (args == null || argIndex >= args.length) {
                throw new IllegalArgumentException("Too few selection arguments");
            }
            String value = args[argIndex++];
            return row -> value;
        }
        if (t.startsWith("'")) {
            String value = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> value;
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            Object value = t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
            return row -> value;
        }
        if (t.equalsIgnoreCase("NULL")) {
            return row -> null;
        }
        String column = t.startsWith("\"") ? t.substring(1, t.length() - 1).replace("\"\"", "\"") : t;
        return row -> row.apply(column);
    }

    private boolean collateNoCase() {
        if (!accept("COLLATE")) return false;
        String collation = next();
        if (!collation.equalsIgnoreCase("NOCASE")) {
            throw new IllegalArgumentException("Unknown collation " + collation);
        }
        return true;
    }

    // ---- tokens ----

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("The selection ends too early");
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) throw new IllegalArgumentException("Expected " + word + " but found " + peek());
    }

    // ---- values ----

    private static Long truth(boolean b) {
        return b ? 1L : 0L;
    }

    private static String text(Object value) {
        // A whole Double becomes text without its fraction, so 5.0 reads as "5" for LIKE and
        // REGEXP. SQLite turns that real into "5.0".
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.valueOf(((String) value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * SQLite's order: a number against text that reads as a number (a column of numbers against a ? argument)
     * compares as numbers; otherwise numbers sort before text, and text compares by characters.
     */
    static int compare(Object a, Object b, boolean noCase) {
        Double na = toNumber(a), nb = toNumber(b);
        if ((a instanceof Number || b instanceof Number) && na != null && nb != null) {
            return Double.compare(na, nb);
        }
        if (a instanceof Number) return -1;
        if (b instanceof Number) return 1;
        // compareToIgnoreCase folds the case of every Unicode letter, while SQLite's NOCASE folds
        // only ASCII letters.
        return noCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
    }

    private Pattern likePattern(String like, String escape) {
        return patterns.computeIfAbsent("LIKE " + escape + " " + like, key -> {
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < like.length(); i++) {
                char c = like.charAt(i);
                if (escape != null && escape.length() == 1 && c == escape.charAt(0) && i + 1 < like.length()) {
                    regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
                } else if (c == '%') {
                    regex.append(".*");
                } else if (c == '_') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            // LIKE ignores case for ASCII letters only, as SQLite's does
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        });
    }

    // ---- sort order ----

    /** A parsed sort order: the row comparator (null keeps the table's order) and an optional limit and offset. */
    static final class Order {
        Comparator<Function<String, Object>> comparator;
        int limit = -1;
        int offset;
    }

    static Order parseOrder(String sortOrder) {
        Order order = new Order();
        if (sortOrder == null || sortOrder.trim().isEmpty()) return order;
        String text = sortOrder.trim();
        Matcher limit = Pattern.compile("(?i)\\s*\\bLIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+(\\d+)|\\s*,\\s*(\\d+))?\\s*$").matcher(text);
        if (limit.find()) {
            if (limit.group(3) != null) { // LIMIT offset, count
                order.offset = Integer.parseInt(limit.group(1));
                order.limit = Integer.parseInt(limit.group(3));
            } else {
                order.limit = Integer.parseInt(limit.group(1));
                order.offset = limit.group(2) == null ? 0 : Integer.parseInt(limit.group(2));
            }
            text = text.substring(0, limit.start()).trim();
        }
        for (String term : text.isEmpty() ? new String[0] : text.split(",")) {
            // Each term is read as a bare column followed only by the words ASC, DESC, COLLATE or
            // NOCASE. SQLite accepts any expression in ORDER BY.
            String[] words = term.trim().split("\\s+");
            String column = words[0];
            boolean desc = false, noCase = false;
            for (int i = 1; i < words.length; i++) {
                String w = words[i].toUpperCase(Locale.ROOT);
                if (w.equals("DESC")) desc = true;
                else if (w.equals("NOCASE")) noCase = true;
                else if (!w.equals("ASC") && !w.equals("COLLATE")) {
                    throw new IllegalArgumentException("Cannot read the sort order: " + sortOrder);
                }
            }
            boolean byNoCase = noCase, byDesc = desc;
            Comparator<Function<String, Object>> c = (r1, r2) -> {
                Object a = r1.apply(column), b = r2.apply(column);
                int result = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b, byNoCase); // NULL first
                return byDesc ? -result : result;
            };
            order.comparator = order.comparator == null ? c : order.comparator.thenComparing(c);
        }
        return order;
    }
}
