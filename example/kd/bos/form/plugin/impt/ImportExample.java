// The start: does the host platform's part of a batch import and no more. It fills the store from a
// data file, reads a rows file, calls the plug-in's beforeSave, and prints the log and the rows left.
package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.opplugin.resourcerate.PlanResourceImportOp;

public class ImportExample {

    public static void main(String[] args) throws IOException {
        BusinessDataServiceHelper.fill(Path.of(args[0]));
        List<ImportBillData> rows = readRows(Files.readString(Path.of(args[1])));
        ImportLogger logger = importRows(rows);
        logger.getMessages().forEach((index, messages) ->
                messages.forEach(message -> System.out.println("row " + index + ": " + message)));
        System.out.println("failed: " + logger.getFailed());
        for (ImportBillData row : rows) {
            System.out.println("save row " + row.getStartIndex() + ": "
                    + JSON.toJSONStringWithDateFormat(row.getData(), "yyyy-MM-dd"));
        }
    }

    /** One row for each element of the JSON array, its index counting from 1. */
    public static List<ImportBillData> readRows(String json) {
        JSONArray array = (JSONArray) JSON.parse(json, Feature.OrderedField);
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            rows.add(new ImportBillData(array.getJSONObject(i), i + 1));
        }
        return rows;
    }

    /** Calls the plug-in before the save, as the platform does; the rows that fail are removed. */
    public static ImportLogger importRows(List<ImportBillData> rows) {
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin plugin = new PlanResourceImportOp();
        plugin.beforeSave(rows, logger);
        return logger;
    }
}
