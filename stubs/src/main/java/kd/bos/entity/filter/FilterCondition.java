/*
 * Stand-in for a filter condition: an ordered list of filter rows. A bean, so that it reads from
 * JSON such as {"filterRow":[{"leftBracket":"(","fieldName":"enable","compareType":"=",
 * "value":[{"value":"1"}],"rightBracket":")","logic":"AND"}]}.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private boolean forList;

    public FilterCondition() {
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }

    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }
}
