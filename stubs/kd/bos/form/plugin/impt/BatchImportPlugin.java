// Stand-in for the host platform's batch-import plug-in base: the host calls beforeSave before it saves.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
