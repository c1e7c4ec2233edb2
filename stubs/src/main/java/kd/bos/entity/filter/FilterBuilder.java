// Stand-in for the host platform: builds the QFilter of filter rows (brackets, field, compare,
// value, link to the next row) over an entity, refusing fields the entity does not have.
package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final List<Object[]> rows = new ArrayList<>();
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** One row; link ("and"/"or") joins it to the next row. */
    public void addFilterRow(String leftBracket, String field, CompareTypeEnum compare, Object value, String rightBracket, String link) {
        rows.add(new Object[] {leftBracket, field, compare, value, rightBracket, link});
    }

    public void buildFilter() {
        Deque<Object[]> outer = new ArrayDeque<>();
        QFilter current = null;
        String link = "and";
        for (Object[] row : rows) {
            for (int i = count(row[0], '('); i > 0; i--) {
                outer.push(new Object[] {current, link});
                current = null;
                link = "and";
            }
            String field = (String) row[1];
            checkField(field);
            String cp = cp((CompareTypeEnum) row[2]);
            current = join(current, new QFilter(field, cp, cp.startsWith("is") ? null : row[3]), link);
            for (int i = count(row[4], ')'); i > 0 && !outer.isEmpty(); i--) {
                Object[] up = outer.pop();
                current = join((QFilter) up[0], current, (String) up[1]);
            }
            link = (String) row[5];
        }
        filter = current;
    }

    /** The built filter, null when there are no rows. */
    public QFilter getQFilter() {
        return filter;
    }

    private void checkField(String field) {
        DynamicObjectType type = entityType;
        for (String name : String.valueOf(field).split("\\.")) {
            IDataEntityProperty p = type == null ? null : type.getProperty(name);
            if (p == null) {
                throw new KDBizException(String.format("Field %s does not exist in %s.", field, entityType.getName()));
            }
            type = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                    : p instanceof BasedataProp ? ((BasedataProp) p).getDynamicComplexPropertyType() : null;
        }
    }

    private static String cp(CompareTypeEnum compare) {
        return switch (compare) {
            case EQUAL -> "=";
            case NOTEQUAL -> "!=";
            case GREATER -> ">";
            case GREATEROREQUAL -> ">=";
            case LESS -> "<";
            case LESSOREQUAL -> "<=";
            case LIKE -> "like";
            case NOTLIKE -> "not like";
            case IN -> "in";
            case NOTIN -> "not in";
            case ISNULL -> "is null";
            case ISNOTNULL -> "is not null";
        };
    }

    private static QFilter join(QFilter left, QFilter right, String link) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return "or".equalsIgnoreCase(link) ? left.or(right) : left.and(right);
    }

    private static int count(Object text, char c) {
        return text == null ? 0 : (int) text.toString().chars().filter(it -> it == c).count();
    }
}
