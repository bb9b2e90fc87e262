/*
 * Maps selected database objects to the enclosing containers of a requested type.
 */
package com.renritor.ee.scmp.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public class CMPUtils {

    /**
     * Walks each input from the object itself up through its parents, testing the public form of
     * each against containerType, and takes the first match. Duplicates collapse in first-seen
     * order, so two tables in one schema yield that schema once. Inputs with no matching ancestor
     * are skipped. With searchFirst set, the scan stops after the first input that matches.
     */
    public static List<DBSObjectContainer> getContainers(
        Collection<DBSObject> input, Class<? extends DBSObjectContainer> containerType, boolean searchFirst) {
        Set<DBSObjectContainer> result = new LinkedHashSet<>();
        for (DBSObject object : input) {
            DBSObjectContainer container = null;
            for (DBSObject po = object; po != null; po = po.getParentObject()) {
                DBSObject publicObject = DBUtils.getPublicObject(po);
                if (containerType.isInstance(publicObject)) {
                    container = containerType.cast(publicObject);
                    break;
                }
            }
            if (container != null) {
                result.add(container);
                if (searchFirst) {
                    break;
                }
            }
        }
        return new ArrayList<>(result);
    }
}
