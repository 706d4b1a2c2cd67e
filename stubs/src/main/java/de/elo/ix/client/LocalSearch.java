/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import byps.RemoteException;

/**
 * Evaluates a FindInfo on a LocalRepository (caller holds its lock) and returns the ids of the hits, deleted objects
 * and the root left out. Text compares without case, '*' matches any text; dates and time stamps compare as digits,
 * "from...to" is a range (either end may be missing), a value without "..." is a prefix. Keys of FindByIndex without
 * a name are ignored. Registered-function searches are not available.
 */
class LocalSearch {

    private final LocalRepository repo;

    LocalSearch(LocalRepository repo) {
        this.repo = repo;
    }

    List<Integer> find(FindInfo fi) throws RemoteException {
        FindByRegisteredFunction rf = fi.getFindByRegisteredFunction();
        // A search by registered function always fails here. The real IX calls the registered
        // function on the server and returns its hits.
        if (rf != null && rf.getFunctionName() != null && !rf.getFunctionName().isEmpty()) {
            throw new RemoteException("[ELOIX:2000] Registered function not available in the ELO stand-in: " + rf.getFunctionName());
        }
        FindByIndex fbi = fi.getFindByIndex();
        Set<Integer> masks = (fbi == null) ? null : masks(fbi);
        Pattern name = (fbi == null) ? null : pattern(fbi.getName());
        Range idate = (fbi == null) ? null : Range.of(fbi.getIDateIso());
        Range xdate = (fbi == null) ? null : Range.of(fbi.getXDateIso());
        Range deldate = (fbi == null) ? null : Range.of(fbi.getDelDateIso());
        List<Key> keys = (fbi == null) ? null : keys(fbi.getObjKeys());
        FindOptions fo = fi.getFindOptions();
        boolean any = fo != null && fo.getSearchMode() != null && fo.getSearchMode().getBset() == SearchModeC.OR.getBset();
        Range tstamp = (fo == null) ? null : Range.of(fo.getTStamp());
        FindByType ft = fi.getFindByType();
        FindByFulltextCtrl fulltextCtrl = fi.getFindByFulltextCtrl();
        Range ftstamp = (fulltextCtrl == null) ? null : Range.of(nz(fulltextCtrl.getStartTStamp()) + "..." + nz(fulltextCtrl.getEndTStamp()));
        List<Sord> hits = new ArrayList<>();
        for (int id : candidates(fi.getFindChildren())) {
            LocalRepository.Entry e = repo.entries.get(id);
            if (e == null || e.sord.isDeleted() || id == LocalRepository.ROOT_ID) continue;
            Sord s = e.sord;
            if (fbi != null) {
                if (masks != null && !masks.contains(s.getMask())) continue;
                if (!like(s.getName(), name)) continue;
                if (!inRange(s.getIDateIso(), idate) || !inRange(s.getXDateIso(), xdate) || !inRange(s.getDelDateIso(), deldate)) continue;
                if (!keysMatch(s, keys, any) || !aspectsMatch(s, fbi.getAspects())) continue;
            }
            if (ft != null && !(LocalIXService.isDocument(s) ? ft.isTypeDocuments() : ft.isTypeStructures())) continue;
            if (!inRange(s.getTStamp(), tstamp) || !inRange(s.getTStamp(), ftstamp)) continue;
            hits.add(s);
        }
        Comparator<Sord> order = (fo == null) ? null : order(fo.getSortOrder());
        if (order != null) hits.sort(order);
        List<Integer> ret = new ArrayList<>();
        for (Sord s : hits) ret.add(s.getId());
        if (fo != null && fo.getTotalCount() > 0 && ret.size() > fo.getTotalCount()) return new ArrayList<>(ret.subList(0, fo.getTotalCount()));
        return ret;
    }

    /** Every object, or those below the FindChildren parent down to endLevel (0/1 = children, -1 = all levels). */
    private Set<Integer> candidates(FindChildren fc) throws RemoteException {
        if (fc == null || fc.getParentId() == null || fc.getParentId().isEmpty()) return new LinkedHashSet<>(repo.entries.keySet());
        Set<Integer> ret = new LinkedHashSet<>();
        int depth = (fc.getEndLevel() < 0) ? Integer.MAX_VALUE : Math.max(fc.getEndLevel(), 1);
        List<Integer> level = List.of(repo.resolve(fc.getParentId()).sord.getId());
        for (int d = 0; d < depth && !level.isEmpty(); d++) {
            List<Integer> next = new ArrayList<>();
            for (int pid : level) {
                for (int childId : repo.entries.get(pid).children) {
                    LocalRepository.Entry c = repo.entries.get(childId);
                    if (c == null || (fc.isMainParent() && c.sord.getParentId() != pid)) continue;
                    if (ret.add(childId)) next.add(childId);
                }
            }
            level = next;
        }
        return ret;
    }

    private Set<Integer> masks(FindByIndex fbi) throws RemoteException {
        Set<String> ids = new LinkedHashSet<>();
        if (fbi.getMaskId() != null && !fbi.getMaskId().isEmpty()) ids.add(fbi.getMaskId());
        if (fbi.getMaskIds() != null) for (String m : fbi.getMaskIds()) if (m != null && !m.isEmpty()) ids.add(m);
        if (ids.isEmpty()) return null;
        Set<Integer> ret = new HashSet<>();
        for (String m : ids) ret.add(repo.mask(m).getId());
        return ret;
    }

    /** A wanted index key: its name and the patterns of its non-empty values. */
    private record Key(String name, List<Pattern> values) {
    }

    /** The named keys with at least one non-empty value. */
    private static List<Key> keys(ObjKey[] wanted) {
        List<Key> ret = new ArrayList<>();
        for (ObjKey w : (wanted == null) ? new ObjKey[0] : wanted) {
            if (w == null || w.getName() == null || w.getName().isEmpty() || w.getData() == null) continue;
            List<Pattern> values = new ArrayList<>();
            for (String v : w.getData()) if (v != null && !v.isEmpty()) values.add(pattern(v));
            if (!values.isEmpty()) ret.add(new Key(w.getName(), values));
        }
        return ret;
    }

    /** Each key must match (OR mode: one of them); a key matches when any value matches any stored one. */
    private static boolean keysMatch(Sord s, List<Key> wanted, boolean any) {
        for (Key w : wanted) {
            boolean match = false;
            for (ObjKey k : (s.getObjKeys() == null) ? new ObjKey[0] : s.getObjKeys()) {
                if (!w.name().equalsIgnoreCase(k.getName()) || k.getData() == null) continue;
                for (String have : k.getData()) for (Pattern v : w.values()) match |= like(have, v);
            }
            if (any && match) return true;
            if (!any && !match) return false;
        }
        return !any || wanted.isEmpty();
    }

    /** Conditions keyed "ASPECT¶…¶FIELD": some record of the aspect must hold an equal field value. */
    private static boolean aspectsMatch(Sord s, Map<String, FindByAspectValue> conditions) {
        if (conditions == null) return true;
        for (Map.Entry<String, FindByAspectValue> c : conditions.entrySet()) {
            String[] parts = c.getKey().split("¶");
            IndexSearchValue cond = (c.getValue() == null) ? null : c.getValue().getCondition();
            if (cond == null || (cond.getStringValue() == null && cond.getIntValue() == null && cond.getDoubleValue() == null)) continue;
            boolean match = false;
            for (Map.Entry<String, List<Map<String, IndexValue>>> asp : (s.getAspects() == null) ? Map.<String, List<Map<String, IndexValue>>>of().entrySet() : s.getAspects().entrySet()) {
                if (!asp.getKey().equalsIgnoreCase(parts[0]) || asp.getValue() == null) continue;
                for (Map<String, IndexValue> rec : asp.getValue()) {
                    for (Map.Entry<String, IndexValue> f : rec.entrySet()) {
                        if (f.getKey().equalsIgnoreCase(parts[parts.length - 1]) && f.getValue() != null) match |= equal(f.getValue(), cond);
                    }
                }
            }
            if (!match) return false;
        }
        return true;
    }

    private static boolean equal(IndexValue iv, IndexSearchValue cond) {
        String text = (iv.getType() == 1) ? Integer.toString(iv.getIntValue()) : (iv.getType() == 2) ? Double.toString(iv.getDoubleValue()) : iv.getStringValue();
        if (cond.getStringValue() != null) return text != null && like(text, pattern(cond.getStringValue().getOperand()));
        double want = (cond.getIntValue() != null) ? cond.getIntValue().getOperand() : cond.getDoubleValue().getOperand();
        if (iv.getType() == 1 || iv.getType() == 2) return Double.compare(iv.getType() == 1 ? iv.getIntValue() : iv.getDoubleValue(), want) == 0;
        try {
            return text != null && Double.parseDouble(text.replace(',', '.')) == want;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Pattern for a text match without case, '*' = any text; null for an empty pattern (matches everything). */
    static Pattern pattern(String like) {
        if (like == null || like.isEmpty()) return null;
        StringBuilder re = new StringBuilder();
        for (String part : like.split("\\*", -1)) re.append(Pattern.quote(part)).append(".*");
        re.setLength(re.length() - 2);
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /** Whether value matches a pattern of {@link #pattern(String)}; null matches everything. */
    static boolean like(String value, Pattern pattern) {
        if (pattern == null) return true;
        return value != null && pattern.matcher(value).matches();
    }

    /**
     * Digits of a "from...to" range (open ends allowed, null when open), padded to 14 digits; a range without "..."
     * is a prefix instead.
     */
    private record Range(String prefix, String from, String to) {

        /** null for an empty range (matches everything). */
        static Range of(String range) {
            if (range == null || range.replace(".", "").trim().isEmpty()) return null;
            int sep = range.indexOf("...");
            if (sep < 0) return new Range(digits(range), null, null);
            String from = digits(range.substring(0, sep)), to = digits(range.substring(sep + 3));
            return new Range(null, from.isEmpty() ? null : pad(from, '0'), to.isEmpty() ? null : pad(to, '9'));
        }
    }

    /** Digits of value within the range of {@link Range#of(String)}; null matches everything. */
    private static boolean inRange(String value, Range range) {
        if (range == null) return true;
        String v = digits(value);
        if (v.isEmpty()) return false;
        if (range.prefix() != null) return v.startsWith(range.prefix());
        String padded = pad(v, '0');
        return (range.from() == null || padded.compareTo(range.from()) >= 0) && (range.to() == null || padded.compareTo(range.to()) <= 0);
    }

    private static String digits(String s) {
        return (s == null) ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String pad(String s, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < 14) sb.append(c);
        return sb.toString();
    }

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }

    /** Sort orders: 1001/1006 name up/down, 1002/1004 XDate up/down, 1003/1005 IDate up/down; others keep tree order. */
    private static Comparator<Sord> order(int sortOrder) {
        Comparator<Sord> name = Comparator.comparing(s -> nz(s.getName()).toLowerCase(Locale.ROOT));
        Comparator<Sord> xdate = Comparator.comparing(s -> pad(digits(s.getXDateIso()), '0'));
        Comparator<Sord> idate = Comparator.comparing(s -> pad(digits(s.getIDateIso()), '0'));
        switch (sortOrder) {
            case 1001: return name;
            case 1006: return name.reversed();
            case 1002: return xdate;
            case 1004: return xdate.reversed();
            case 1003: return idate;
            case 1005: return idate.reversed();
            default: return null;
        }
    }
}
