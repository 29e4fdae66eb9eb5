package com.bradalin.service;

/**
 * Rows of a data class to watch: the class, the primary key values that select the rows, and the
 * operations to hear of. Two tables with the same class and primary key are equal.
 */
public class ACPushTable {

    private final String className;
    private final ACObject primaryKey;
    /**
     * Bit mask: create 1, replace 2, update 4, delete 8.
     */
    private final int opType;

    public ACPushTable(String className, ACObject primaryKey, int opType) {
        this.className = className;
        this.primaryKey = primaryKey;
        this.opType = opType;
    }

    public String getClassName() {
        return className;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public int getOpType() {
        return opType;
    }

    /**
     * Names of the operations in the mask, e.g. 5 gives "create|update".
     */
    public static String getOpDescription(int opType) {
        // Bit i names names[i]; bits above 8 are ignored, and 0 gives "".
        String[] names = {"create", "replace", "update", "delete"};
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((opType & (1 << i)) != 0) {
                if (description.length() > 0) {
                    description.append('|');
                }
                // E.g. 12 gives "update|delete".
                description.append(names[i]);
            }
        }
        return description.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACPushTable that = (ACPushTable) o;
        // Primary keys are compared as JSON text, so the same keys put in another order do not
        // match. The opType is not compared, and a null class or key throws.
        return className.equals(that.className) && primaryKey.toString().equals(that.primaryKey.toString());
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so equal tables hash alike.
        return 31 * className.hashCode() + primaryKey.toString().hashCode();
    }
}
