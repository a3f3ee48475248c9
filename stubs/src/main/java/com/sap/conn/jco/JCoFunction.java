// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: one call of a function module,
// its import, export and table parameters, run on a destination.
package com.sap.conn.jco;

public class JCoFunction {

    final String name;
    private final JCoParameterList importList;
    private final JCoParameterList exportList;
    private final JCoParameterList tableList;

    JCoFunction(JCoFunctionTemplate template) {
        name = template.name;
        importList = new JCoParameterList(template.imports);
        exportList = new JCoParameterList(template.exports);
        tableList = new JCoParameterList(template.tables);
    }

    public JCoParameterList getImportParameterList() {
        return importList;
    }

    public JCoParameterList getExportParameterList() {
        return exportList;
    }

    public JCoParameterList getTableParameterList() {
        return tableList;
    }

    /**
     * Sends the import and table parameters to the destination's SAP system and fills the export
     * and table parameters from its answer; an exception raised by the function module comes back
     * as AbapException.
     */
    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
    }
}
