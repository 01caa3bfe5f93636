package kd.swc.hpdi.business.service;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps, of a person's education experiences, the rows that the change record touched.
 */
public class PerEduExpApiResultHandler extends AbstractChgRecordApiResultHandler {

    private static final Set<String> ENTITY_NAMES = Collections.singleton("hrpi_pereduexp");

    @Override
    public Set<String> getEntityNameSet() {
        return ENTITY_NAMES;
    }
}
