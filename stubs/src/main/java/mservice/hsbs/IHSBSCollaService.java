/* Replacement of the hsbs app's remote service IHSBSCollaService: refreshes the collaboration config data,
 * i.e. copies the payroll templates (hsbs_payrollactgtpl rows in the stand-in store) into the table
 * T_HSBS_PAYROLLACTGTPL of the "swc" database that SQL readers use. */
package mservice.hsbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import mservice.common.StoreRows;

public class IHSBSCollaService {

    public void updateCollaConfigData() {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject tpl : StoreRows.query("hsbs_payrollactgtpl")) {
            rows.add(new Object[]{tpl.getPkValue(), tpl.getString("number"), tpl.getString("bizapp.id")});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of("swc"),
                    "MERGE INTO T_HSBS_PAYROLLACTGTPL (FID, FNUMBER, FBIZAPPID) KEY (FID) VALUES (?, ?, ?)", rows);
        }
    }
}
