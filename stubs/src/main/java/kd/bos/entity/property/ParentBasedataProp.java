/*
 * Stand-in for the platform's parent field of a tree base-data: a reference to a record of the
 * same entity, with the separator of the tree's long numbers.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String baseEntityId, String longNumberDLM) {
        super(name, baseEntityId);
        this.longNumberDLM = longNumberDLM == null || longNumberDLM.isEmpty() ? "." : longNumberDLM;
    }

    /** Separator between the numbers of a long number. */
    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
