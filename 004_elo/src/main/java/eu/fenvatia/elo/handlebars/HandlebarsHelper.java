/*
 * Helper functions that a Handlebars instance can call from templates. formatDate, now and
 * containsKey are static. ifCond is an instance block helper: it renders the block's main branch
 * when the comparison holds and its else branch otherwise. ifCond first sorts each operand into an
 * integral value or a string. Equality operators compare the raw objects, while ordering operators
 * need both operands of the same kind.
 */
package eu.fenvatia.elo.handlebars;

import com.github.jknack.handlebars.Options;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class HandlebarsHelper {
    public static boolean containsKey(Map<String, Object> data) {
       return false;
    }
    
    public static String formatDate(Date dat, String fmt) {
    	// A new formatter is built on each call, using fmt as a SimpleDateFormat pattern.
    	SimpleDateFormat sdf = new SimpleDateFormat(fmt);
    	return sdf.format(dat);
    }

    public CharSequence ifCond(Object v1, String operator, Object v2, Options opt) throws IOException {
        final Long l1;
        final Long l2;
        final String s1;
        final String s2;

        // Only Integer and Long count as integral here; a Double or BigDecimal leaves the long
        // value null.
        if (v1 instanceof Integer || v1 instanceof Long) {
             l1 = ((Number)v1).longValue();
        } else {
            l1 = null;
        }

        if (v2 instanceof Integer || v2 instanceof Long) {
            l2 = ((Number)v2).longValue();
        } else {
            l2 = null;
        }

        if (v1 instanceof String) {
            s1 = (String)v1;
        } else {
            s1 = null;
        }

        if (v2 instanceof String) {
            s2 = (String)v2;
        } else {
            s2 = null;
        }

        // The equality cases use Objects.equals, so v1 may be null.
        switch (operator) {
            case "==":
            case "===": {
              // Objects.equals is type-sensitive, so Integer 1 and Long 1 are unequal and the
              // inverse branch renders.
              return Objects.equals(v1, v2) ?  opt.fn(this) : opt.inverse(this);
            }

            case "!=":
            case "!==": {
                return !Objects.equals(v1, v2) ?  opt.fn(this) : opt.inverse(this);
            }
            case "<":  {
                // Two integral operands compare by long value, e.g. Integer 3 and Long 5 with "<"
                // render the main branch.
                if (l1 != null && l2 != null) {
                    return l1 < l2 ?  opt.fn(this) : opt.inverse(this);
                } else if (s1 != null && s2 != null) {
                   // Strings compare lexicographically by character, so "10" sorts before "9".
                   return s1.compareTo(s2) < 0 ?  opt.fn(this) : opt.inverse(this);
                }
            }
            case "<=" : {
                if (l1 != null && l2 != null) {
                    return l1 <= l2 ?  opt.fn(this) : opt.inverse(this);
                } else if (s1 != null && s2 != null) {
                    return s1.compareTo(s2) <= 0 ?  opt.fn(this) : opt.inverse(this);
                }
            }
            case ">": {
                if (l1 != null && l2 != null) {
                    return l1 > l2 ?  opt.fn(this) : opt.inverse(this);
                } else if (s1 != null && s2 != null) {
                    return s1.compareTo(s2) > 0 ?  opt.fn(this) : opt.inverse(this);
                }
            }
            case ">=" : {
                if (l1 != null && l2 != null) {
                    return l1 >= l2 ?  opt.fn(this) : opt.inverse(this);
                } else if (s1 != null && s2 != null) {
                    return s1.compareTo(s2) >= 0 ?  opt.fn(this) : opt.inverse(this);
                }
            }
        }

        // Reached for an unknown operator, or when an ordering operator gets operands that are
        // neither both integral nor both strings.
        return "";
    }
    
    public static Date now() {
    	return new Date();
    }

}
