package vellemex.beaconprototype.Classes;

import java.util.List;

/**
 * A cost center a work time entry can be booked on. The default one has the empty id, which
 * stands for "no cost center".
 */
public class CostCenter {
    public String id;
    public String description;

    public CostCenter(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public static CostCenter getDefaultCostCenter() {
        return new CostCenter("", "Keine Kostenstelle");
    }

    public static String[] getCostCenterDescriptionsFromArray(List<CostCenter> costCenters) {
        String[] descriptions = new String[costCenters.size()];
        for (int i = 0; i < descriptions.length; i++) {
            descriptions[i] = costCenters.get(i).description;
        }
        return descriptions;
    }

    /**
     * Position of the cost center with that id, or 0 (the default) when none has it.
     */
    public static int getPositionForCostCenterId(List<CostCenter> costCenters, String id) {
        for (int i = 0; i < costCenters.size(); i++) {
            if (costCenters.get(i).id.equals(id)) {
                return i;
            }
        }
        return 0;
    }
}
