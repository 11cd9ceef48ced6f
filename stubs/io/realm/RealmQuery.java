// Stands in for Realm Java's io.realm.RealmQuery, run over the rows of the store (see Realm).
// Conditions and groups are joined by AND; a field path ("a.b.c") goes through links,
// lists and @LinkingObjects fields and holds when ANY value it reaches matches. Sort and distinct
// apply in the order they were called, after the conditions.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<?> clazz;
    /** The conditions of each open group. */
    private final Deque<List<Predicate<Object>>> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<Object>>> ordering = new ArrayList<>();

    RealmQuery(Realm realm, Class<?> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return add(fieldName, set::contains);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return inNumbers(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return inNumbers(fieldName, values);
    }

    private RealmQuery<E> inNumbers(String fieldName, Number[] values) {
        Set<Long> set = new HashSet<>();
        for (Number n : values) {
            set.add(n.longValue());
        }
        return add(fieldName, v -> v instanceof Number && set.contains(((Number) v).longValue()));
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, float from, float to) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    /** '*' matches any run of characters, '?' any one character. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (String part : value.split("(?=[*?])|(?<=[*?])")) {
            regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        // With Case.INSENSITIVE, the case of any Unicode letter is folded here, unlike Realm,
        // where insensitive matching works only for Latin-1 characters.
        Pattern p = Pattern.compile(regex.toString(),
                Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return add(fieldName, v -> v instanceof String && p.matcher((String) v).matches());
    }

    public RealmQuery<E> and() {
        realm.checkOpen();
        return this;
    }

    public RealmQuery<E> beginGroup() {
        realm.checkOpen();
        groups.push(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        Predicate<Object> group = matcher(groups.pop());
        groups.peek().add(group);
        return this;
    }

    /** Keeps the first row of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        RealmStore.Prop[] path = path(fieldName, false);
        ordering.add(rows -> {
            Set<Object> seen = new HashSet<>();
            List<Object> kept = new ArrayList<>();
            for (Object row : rows) {
                if (seen.add(first(row, path))) {
                    kept.add(row);
                }
            }
            return kept;
        });
        return this;
    }

    /** Nulls sort first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            RealmStore.Prop[] path = path(fieldNames[i], false);
            // Strings are ordered by their natural order over every character, unlike Realm, which
            // sorts strings only within the Latin Basic to Latin Extended B ranges (characters 0
            // to 591) and has no effect on others.
            Comparator<Object> c = Comparator.comparing(row -> (Comparable) first(row, path), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        Comparator<Object> sorting = order;
        ordering.add(rows -> {
            rows.sort(sorting);
            return rows;
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.checkOpen();
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing an ending endGroup().");
        }
        Predicate<Object> match = matcher(groups.peek());
        List<Object> rows = new ArrayList<>();
        for (Object row : realm.store.rows(realm.store.table(clazz))) {
            if (match.test(row)) {
                rows.add(row);
            }
        }
        for (UnaryOperator<List<Object>> op : ordering) {
            rows = op.apply(rows);
        }
        return new RealmResults<>((List<E>) rows);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private static Predicate<Object> matcher(List<Predicate<Object>> conditions) {
        return row -> conditions.stream().allMatch(c -> c.test(row));
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        realm.checkOpen();
        RealmStore.Prop[] path = path(fieldName, true);
        groups.peek().add(row -> {
            List<Object> values = new ArrayList<>();
            collect(row, path, 0, values);
            return values.stream().anyMatch(test);
        });
        return this;
    }

    /** Resolves "a.b.c" to fields; every step but the last must be a link (lists only if allowed). */
    private RealmStore.Prop[] path(String fieldName, boolean throughLists) {
        String[] names = fieldName.split("\\.");
        RealmStore.Prop[] path = new RealmStore.Prop[names.length];
        RealmStore.Meta meta = realm.store.table(clazz).meta;
        for (int i = 0; i < names.length; i++) {
            path[i] = meta.prop(names[i]);
            boolean toMany = path[i].kind == RealmStore.Prop.LIST || path[i].kind == RealmStore.Prop.BACKLINK;
            if (i < names.length - 1) {
                if (!path[i].model() || toMany && !throughLists) {
                    throw new IllegalArgumentException("Invalid query: '" + names[i] + "' in '" + fieldName + "' is not a usable link.");
                }
                meta = RealmStore.Meta.of(path[i].elem);
            } else if (path[i].model() || toMany && !throughLists) {
                throw new IllegalArgumentException("Invalid query: '" + fieldName + "' does not name a value field.");
            }
        }
        return path;
    }

    private static void collect(Object obj, RealmStore.Prop[] path, int i, List<Object> out) {
        Object v = path[i].get(obj);
        Collection<?> values = path[i].kind == RealmStore.Prop.VALUE || path[i].kind == RealmStore.Prop.LINK
                ? Arrays.asList(v) : v == null ? new ArrayList<>() : (Collection<?>) v;
        for (Object x : values) {
            if (i == path.length - 1) {
                out.add(x);
            } else if (x != null) {
                collect(x, path, i + 1, out);
            }
        }
    }

    private static Object first(Object row, RealmStore.Prop[] path) {
        List<Object> values = new ArrayList<>();
        collect(row, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
