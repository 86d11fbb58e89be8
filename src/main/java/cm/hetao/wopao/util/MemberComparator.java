package cm.hetao.wopao.util;

import cm.hetao.wopao.entity.MemberInfo;

import java.util.Comparator;

/**
 * 成员比较器
 */

public class MemberComparator implements Comparator {
    public static MemberComparator instance;

    /**
     * The raw Comparator casts both arguments, so sorting anything but MemberInfo throws
     * ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareByLetters((MemberInfo) o1, (MemberInfo) o2);
    }

    public static MemberComparator getInstance() {
        if (instance == null) {
            instance = new MemberComparator();
        }

        return instance;
    }

    /**
     * 根据拼音排序
     *
     * @param m1 成员1
     * @param m2 成员2
     */
    public int compareByLetters(MemberInfo m1, MemberInfo m2) {
        // Only the exact values "@" and "#" are special. Others use String.compareTo, which orders
        // by UTF-16 code unit, so case matters. Two equal values, "#" and "#" too, compare as 0.
        if (m1.getLetters().equals(m2.getLetters())) {
            return 0;
        } else if (m1.getLetters().equals("@") || m2.getLetters().equals("#")) {// "@"在最前，"#"在最后(即：按字母排序，"#"开头的在最后；"@"开头的在最前)
            return -1;
        } else if (m1.getLetters().equals("#") || m2.getLetters().equals("@")) {
            return 1;
        } else {
            return m1.getLetters().compareTo(m2.getLetters());
        }
    }
}
