/*
 * Tests Constants' lookups from a Bluetooth name or a stored model id to a DeviceModel, its family
 * (Gaia, TWS, Lorvevel, Ovh) and its ModelType, including the null results for names and ids it
 * does not know.
 */
package com.zennolor.audioconnect.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;

import org.junit.Test;

public class ConstantsTest {

    /** Bluetooth name to model, by family, and the family check the screens route by. */
    @Test
    public void modelFromBluetoothName() {
        assertEquals(Constants.DeviceModel.RP_HD610N_J, Constants.getDeviceModel("RP-HD610N J"));
        assertEquals(Constants.DeviceModel.RP_HD610N, Constants.getDeviceModelGaia("LE-RP-HD610N"));
        assertNull(Constants.getDeviceModelTws("RP-HD610N"));

        Constants.DeviceModel tws = Constants.getDeviceModel("RZ-S500W");
        assertEquals("RZ-S500W", tws.getModelName());
        assertEquals(Constants.ModelType.RZ_S50, Constants.getModelType(tws.getModelId()));
        assertEquals(Constants.ModelType.EAH_AZ70, Constants.getModelType(Constants.getDeviceModelLorvevel("EAH-AZ70W").getModelId()));
        assertNull(Constants.getDeviceModelGaia("RZ-S30W"));

        // "RZ-S50" matches no Bluetooth name, and a null name gives null rather than throwing.
        assertNull(Constants.getDeviceModel("RZ-S50"));
        assertNull(Constants.getDeviceModel((String) null));

        // Callers test a model's family with list.toString().contains(model.toString()).
        String gaiaList = Constants.DeviceModelListGaia().toString();
        String twsList = Constants.DeviceModelListTws().toString();
        // Family checks match on substrings, so this loop proves that every model outside the Gaia
        // list is found in the TWS list's text, and that no model's name appears by accident
        // inside another model's name.
        for (Constants.DeviceModel model : Constants.DeviceModel.values()) {
            boolean isGaia = Constants.DeviceModelListGaia().contains(model);
            assertEquals(model.name(), isGaia, gaiaList.contains(model.toString()));
            assertEquals(model.name(), !isGaia, twsList.contains(model.toString()));
        }
    }

    /** Stored model ids map back to the model; an unknown id to no model. */
    @Test
    public void modelFromModelId() {
        // Id 0x24 gives MODEL_NAME_RZ_S500WPP, which maps back to the RZ-S500W model.
        DeviceMmiConstants id = Constants.convertModelIDtoConstants(0x24);
        assertEquals(DeviceMmiConstants.MODEL_NAME_RZ_S500WPP, id);
        assertEquals("RZ-S500W", Constants.getDeviceModel(id).getModelName());
        assertEquals(Constants.DeviceModel.RP_HD610N, Constants.getDeviceModelOvh(Constants.convertModelIDtoConstants(0x02)));

        // An unknown id such as 0x99 falls back to MODEL_NAME_UNSET, which maps to no model; for
        // RP-HD610N, isTws is false and the downloaded image name is empty.
        assertEquals(DeviceMmiConstants.MODEL_NAME_UNSET, Constants.convertModelIDtoConstants(0x99));
        assertNull(Constants.getDeviceModel(DeviceMmiConstants.MODEL_NAME_UNSET));
        assertFalse(Constants.isTws(DeviceMmiConstants.MODEL_NAME_RP_HD610N));
        assertEquals("", Constants.getBinDownlodedName(DeviceMmiConstants.MODEL_NAME_RP_HD610N));
    }
}
