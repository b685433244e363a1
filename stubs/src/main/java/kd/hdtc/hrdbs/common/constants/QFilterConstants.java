/*
 * Stand-in for the HR base library's shared filters: enabled records (enable = "1") and
 * system-preset records (issyspreset = true). Callers only put them in filter arrays; they are
 * never combined with and/or, which would change them for everyone.
 */
package kd.hdtc.hrdbs.common.constants;

import kd.bos.orm.query.QFilter;

public final class QFilterConstants {

    public static final QFilter Q_ENABLE = new QFilter("enable", "=", "1");

    public static final QFilter Q_PRESET = new QFilter("issyspreset", "=", Boolean.TRUE);

    private QFilterConstants() {
    }
}
