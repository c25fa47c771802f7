package com.dorreto.licensemanager.client.model;

import com.dorreto.licensemanager.shared.model.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model with five columns derived from {@link LicenseInfo}: status
 * (computed), customer name, products, expiration, and server IDs. Each row
 * remembers the underlying license id and license so a selection can be
 * resolved back to its metadata.
 */
public class LicenseSummaryTableModel extends DefaultTableModel {

    public static final int STATUS_COLUMN = 0;
    public static final int CUSTOMER_COLUMN = 1;
    public static final int PRODUCTS_COLUMN = 2;
    public static final int EXPIRES_COLUMN = 3;
    public static final int SERVERS_COLUMN = 4;

    public static final String[] columnNames = {
            "Status",
            "License",
            "Products",
            "Expires",
            "Servers"
    };

    private final String currentServerId;
    private final List<String> ids = new ArrayList<>();
    private final List<LicenseInfo> licenses = new ArrayList<>();

    public LicenseSummaryTableModel(String currentServerId) {
        this.currentServerId = currentServerId;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case STATUS_COLUMN:
                return LicenseStatus.class;
            case CUSTOMER_COLUMN:
            case EXPIRES_COLUMN:
                return String.class;
            case PRODUCTS_COLUMN:
                return List.class;
            case SERVERS_COLUMN:
                return LicenseInfo.class;
            default:
                return Object.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Replace the table contents. Status is computed at fill time against
     * the current server. Null entries are skipped.
     */
    public void setRows(List<LicenseInfo> newLicenses) {
        setRowCount(0);
        ids.clear();
        licenses.clear();
        if (newLicenses == null) {
            return;
        }
        for (LicenseInfo info : newLicenses) {
            if (info == null) {
                continue;
            }
            LicenseStatus status = LicenseStatus.of(info, currentServerId);
            // The servers column holds the whole LicenseInfo.
            addRow(new Object[]{
                    status,
                    info.getCustomerName(),
                    info.getProducts(),
                    info.getExpiredDate(),
                    info
            });
            ids.add(info.getId());
            licenses.add(info);
        }
    }

    /** License id of the given row. Null when the row index is out of range. */
    public String getIdAt(int row) {
        if (row < 0 || row >= ids.size()) {
            return null;
        }
        return ids.get(row);
    }

    /** Full {@link LicenseInfo} for the given row, or null when out of range. */
    public LicenseInfo getLicenseAt(int row) {
        if (row < 0 || row >= licenses.size()) {
            return null;
        }
        return licenses.get(row);
    }
}
