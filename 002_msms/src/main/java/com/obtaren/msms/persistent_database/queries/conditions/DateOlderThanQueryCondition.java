/*
 * Renders column < 'yyyy-MM-dd' for a given date: a strict comparison against a quoted day string.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateOlderThanQueryCondition extends AQueryCondition {
    /**
     * One formatter is shared by every instance; it uses the default time zone and writes only the
     * day, dropping the time of day.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    private String column;
    private Date date;

    public DateOlderThanQueryCondition(String column, Date date) {
        this.column = column;
        this.date = date;
    }

    @Override
    public String toSQL() {
        StringBuilder resBuilder = new StringBuilder();

        resBuilder.append(column)
                .append(" < ")
                .append("'");
        resBuilder.append(formatter.format(date));
        resBuilder.append("'");
        return resBuilder.toString();
    }

}
