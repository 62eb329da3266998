package com.zennolor.audioconnect.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 機種カタログ: the headset models of both chip families (gaia: over-head RP-HD610N, lorvevel: the
 * true-wireless models), the Bluetooth names they advertise, their model ids in DeviceMmiConstants,
 * and the per-model resources, colours, server URLs and notification ids.
 */
public final class Constants {

    private Constants() {
    }

    /** App-update XML server; AppUpdateCheck appends "/pinfo/<name>/" and accepts only this host. */
    private static final String APP_XML_URL = "https://update-check.example";

    public enum XML_URL {
        /** Firmware-info server of the TWS models; AsyncHttpRequest appends "/pinfo/<tag>/". */
        LORVEVEL_XML_URL("https://fwinfo.example");

        private final String xmlUrl;

        XML_URL(String xmlUrl) {
            this.xmlUrl = xmlUrl;
        }

        public String getXmlUrl() {
            return xmlUrl;
        }
    }

    public enum VERSION_ELEMENT {
        PANA_VERSION_ELEMENT("APP");

        private final String versionElement;

        VERSION_ELEMENT(String versionElement) {
            this.versionElement = versionElement;
        }

        public String getVersionElement() {
            return versionElement;
        }
    }

    public enum STORE_URL {
        AUDIOCONNECT_STORE_URL("https://app-store.example/details?id=com.zennolor.audioconnect");

        private final String storeUrl;

        STORE_URL(String storeUrl) {
            this.storeUrl = storeUrl;
        }

        public String getStoreUrl() {
            return storeUrl;
        }
    }

    public enum NotificationId {
        SERVICE_NOTIFICATION_ID(1),
        NEW_FW_NOTIFICATION_ID(2),
        FW_UPDATE_NOTIFICATION_ID(3),
        FW_COMPLETE_NOTIFICATION_ID(4),
        FIRMWARE_UPDATE_PUSH_NOTIFICATION_ID(5),
        HEADPHONE_CONNECT_NOTIFICATION_ID(6),
        MAINTENANCE_NOTIFICATION_ID(7),
        OKOMARI_NOTICE_NOTIFICATION_ID(8),
        OKOMARI_TROUBLE_NOTIFICATION_ID(9),
        OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID(10);

        private final int notificationId;

        NotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    /** TWS model series; each has its own firmware, fitting and key-customize resources. */
    public enum ModelType {
        EAH_AZ70, RZ_S50, RZ_S30
    }

    /**
     * One constant per model id. modelName is the exact Bluetooth name the model advertises (the
     * regional variants of a series share it); resourceId is the model's display name.
     */
    public enum DeviceModel {
        // gaia (over-head)
        RP_HD610N_J(DeviceMmiConstants.MODEL_NAME_RP_HD610N_J,
                com.zennolor.audioconnect.gaia.data.Constants.DEVICE_NAME_MODEL_RP_HD610N_J, R.string.model_id_RP_HD610N_J),
        RP_HD610N(DeviceMmiConstants.MODEL_NAME_RP_HD610N,
                com.zennolor.audioconnect.gaia.data.Constants.DEVICE_NAME_MODEL_RP_HD610N, R.string.model_id_RP_HD610N_F),
        // lorvevel (true wireless)
        EAH_AZ70W(DeviceMmiConstants.MODEL_NAME_EAH_AZ70W, "EAH-AZ70W", R.string.model_name_EAH_AZ70W),
        EAH_AZ70WE(DeviceMmiConstants.MODEL_NAME_EAH_AZ70WE, "EAH-AZ70W", R.string.model_name_EAH_AZ70WE),
        EAH_AZ70WPP(DeviceMmiConstants.MODEL_NAME_EAH_AZ70WPP, "EAH-AZ70W", R.string.model_name_EAH_AZ70WPP),
        RZ_S50W(DeviceMmiConstants.MODEL_NAME_RZ_S50W, "RZ-S50W", R.string.model_name_RZ_S50W),
        RZ_S500WE(DeviceMmiConstants.MODEL_NAME_RZ_S500WE, "RZ-S500W", R.string.model_name_RZ_S500WE),
        RZ_S500WPP(DeviceMmiConstants.MODEL_NAME_RZ_S500WPP, "RZ-S500W", R.string.model_name_RZ_S500WPP),
        RZ_S500WGE(DeviceMmiConstants.MODEL_NAME_RZ_S500WGE, "RZ-S500W", R.string.model_name_RZ_S500WGE),
        RZ_S30W(DeviceMmiConstants.MODEL_NAME_RZ_S30W, "RZ-S30W", R.string.model_name_RZ_S30W),
        RZ_S300WE(DeviceMmiConstants.MODEL_NAME_RZ_S300WE, "RZ-S300W", R.string.model_name_RZ_S300WE),
        RZ_S300WPP(DeviceMmiConstants.MODEL_NAME_RZ_S300WPP, "RZ-S300W", R.string.model_name_RZ_S300WPP),
        RZ_S300WGE(DeviceMmiConstants.MODEL_NAME_RZ_S300WGE, "RZ-S300W", R.string.model_name_RZ_S300WGE);

        private final DeviceMmiConstants modelId;
        private final String modelName;
        private final int resourceId;

        DeviceModel(DeviceMmiConstants modelId, String modelName, int resourceId) {
            this.modelId = modelId;
            this.modelName = modelName;
            this.resourceId = resourceId;
        }

        public DeviceMmiConstants getModelId() {
            return modelId;
        }

        public String getModelName() {
            return modelName;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * colorName is what DataStore stores; colorCd is the colour code of the device protocol.
     */
    public enum DeviceColor {
        UNSET("", DeviceMmiConstants.MODEL_COLOR_UNSET, R.string.model_color_unset),
        BLACK("black", DeviceMmiConstants.MODEL_COLOR_K_BLACK, R.string.model_color_black),
        BROWN("brown", DeviceMmiConstants.MODEL_COLOR_T_BROWN, R.string.model_color_brown),
        GREEN("green", DeviceMmiConstants.MODEL_COLOR_G_GREEN, R.string.model_color_green),
        SILVER("silver", DeviceMmiConstants.MODEL_COLOR_S_SILVER, R.string.model_color_silver),
        WHITE("white", DeviceMmiConstants.MODEL_COLOR_W_WHITE, R.string.model_color_white);

        private final String colorName;
        private final DeviceMmiConstants colorCd;
        private final int resourceId;

        DeviceColor(String colorName, DeviceMmiConstants colorCd, int resourceId) {
            this.colorName = colorName;
            this.colorCd = colorCd;
            this.resourceId = resourceId;
        }

        public String getColorName() {
            return colorName;
        }

        public DeviceMmiConstants getColorCd() {
            return colorCd;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    public static List<DeviceModel> DeviceModelListGaia() {
        return new ArrayList<>(Arrays.asList(DeviceModel.RP_HD610N_J, DeviceModel.RP_HD610N));
    }

    public static List<DeviceModel> DeviceModelListTws() {
        List<DeviceModel> list = new ArrayList<>(Arrays.asList(DeviceModel.values()));
        list.removeAll(DeviceModelListGaia());
        return list;
    }

    /** Every model the app supports, both families. */
    public static List<DeviceModel> DeviceModelListPana() {
        return new ArrayList<>(Arrays.asList(DeviceModel.values()));
    }

    /** First model of the list whose Bluetooth name is exactly btName; null if none. */
    private static DeviceModel findByName(List<DeviceModel> list, String btName) {
        for (DeviceModel model : list) {
            if (model.getModelName().equals(btName)) {
                return model;
            }
        }
        return null;
    }

    private static DeviceModel findById(List<DeviceModel> list, DeviceMmiConstants modelId) {
        for (DeviceModel model : list) {
            if (model.getModelId() == modelId) {
                return model;
            }
        }
        return null;
    }

    /** gaia model from its classic or its BLE ("LE-") name; null for any other name. */
    public static DeviceModel getDeviceModelGaia(String btName) {
        if (com.zennolor.audioconnect.gaia.data.Constants.INSTANCE.getBLE_DEVICE_NAMES().contains(btName)) {
            btName = btName.substring("LE-".length());
        }
        return findByName(DeviceModelListGaia(), btName);
    }

    public static DeviceModel getDeviceModelTws(String btName) {
        return findByName(DeviceModelListTws(), btName);
    }

    /** The lorvevel chipset drives the TWS models. */
    public static DeviceModel getDeviceModelLorvevel(String btName) {
        return getDeviceModelTws(btName);
    }

    public static DeviceModel getDeviceModelPana(String btName) {
        return findByName(DeviceModelListPana(), btName);
    }

    /** Models that Find Me can search for (the TWS models); null for others. */
    public static DeviceModel getDeviceModelSearchPana(String btName) {
        return getDeviceModelTws(btName);
    }

    /** Model from a Bluetooth name, gaia first; null for an unknown name. */
    public static DeviceModel getDeviceModel(String btName) {
        DeviceModel model = getDeviceModelGaia(btName);
        return (model != null) ? model : getDeviceModelTws(btName);
    }

    public static DeviceModel getDeviceModel(DeviceMmiConstants modelId) {
        return findById(DeviceModelListPana(), modelId);
    }

    /** Over-head (gaia) model of this id, or null. */
    public static DeviceModel getDeviceModelOvh(DeviceMmiConstants modelId) {
        return findById(DeviceModelListGaia(), modelId);
    }

    /** Model id constant of a stored/received model id; MODEL_NAME_UNSET for an unknown one. */
    public static DeviceMmiConstants convertModelIDtoConstants(int modelId) {
        for (DeviceModel model : DeviceModel.values()) {
            if (model.getModelId().getInt() == modelId) {
                return model.getModelId();
            }
        }
        return DeviceMmiConstants.MODEL_NAME_UNSET;
    }

    /** Series of a TWS model; null for gaia and unknown ids. */
    public static ModelType getModelType(DeviceMmiConstants modelId) {
        DeviceModel model = findById(DeviceModelListTws(), modelId);
        if (model == null) {
            return null;
        }
        String name = model.getModelName();
        if (name.startsWith("EAH-AZ70")) {
            return ModelType.EAH_AZ70;
        } else if (name.startsWith("RZ-S50")) {
            return ModelType.RZ_S50;
        }
        return ModelType.RZ_S30;
    }

    public static boolean isTws(DeviceMmiConstants modelId) {
        return findById(DeviceModelListTws(), modelId) != null;
    }

    /** True for a model id of this catalogue. */
    public static boolean isValidModel(DeviceMmiConstants modelId) {
        return getDeviceModel(modelId) != null;
    }

    /** Models with a maintenance (repair) site. */
    public static boolean isMaintenanceModel(DeviceMmiConstants modelId) {
        return getModelType(modelId) != null;
    }

    /** Models with the periodic maintenance reminder. */
    public static boolean isMaintenanceReminder(DeviceMmiConstants modelId) {
        return getModelType(modelId) != null;
    }

    /** Mainland-China settings: no log upload is offered there. */
    public static boolean isSupportForChinaSpecific(Context context) {
        return "CN".equals(context.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    private static int byModelType(DeviceMmiConstants modelId, int az70, int s50, int s30, int other) {
        ModelType type = getModelType(modelId);
        if (type == ModelType.EAH_AZ70) {
            return az70;
        } else if (type == ModelType.RZ_S50) {
            return s50;
        } else if (type == ModelType.RZ_S30) {
            return s30;
        }
        return other;
    }

    public static ArrayList<DeviceColor> getDeviceColors(DeviceMmiConstants modelId) {
        if (getDeviceModelOvh(modelId) != null) {
            return new ArrayList<>(Arrays.asList(DeviceColor.UNSET, DeviceColor.BLACK, DeviceColor.BROWN));
        }
        switch (byModelType(modelId, 1, 2, 3, 0)) {
            case 1:
                return new ArrayList<>(Arrays.asList(DeviceColor.UNSET, DeviceColor.BLACK, DeviceColor.SILVER));
            case 2:
                return new ArrayList<>(Arrays.asList(DeviceColor.UNSET, DeviceColor.BLACK, DeviceColor.WHITE, DeviceColor.GREEN));
            case 3:
                return new ArrayList<>(Arrays.asList(DeviceColor.UNSET, DeviceColor.BLACK, DeviceColor.WHITE));
            default:
                return new ArrayList<>(Arrays.asList(DeviceColor.UNSET));
        }
    }

    /** Colour from its stored name; UNSET for an empty or unknown name. */
    public static DeviceColor getColor(String colorName) {
        for (DeviceColor color : DeviceColor.values()) {
            if (color.getColorName().equals(colorName)) {
                return color;
            }
        }
        return DeviceColor.UNSET;
    }

    /** Drawable of the model, for the main screen. */
    public static int getMainDeviceImageID(DeviceMmiConstants modelId, DeviceColor color) {
        if (getDeviceModelOvh(modelId) != null) {
            return (color == DeviceColor.BROWN) ? R.drawable.back_hd610n_t : R.drawable.back_hd610n_k;
        }
        return byModelType(modelId, R.drawable.illust_az70_r_on, R.drawable.illust_s50_r_on,
                R.drawable.illust_s30_r_on, R.drawable.icon_device_connect);
    }

    /**
     * List icon of a device: the model comes from the stored model id, else from the Bluetooth
     * name; null when neither gives a model.
     */
    public static Bitmap getDeviceImageID(String modelId, String btName, DeviceColor color, Context context) {
        DeviceModel model = null;
        try {
            model = getDeviceModel(convertModelIDtoConstants(Integer.parseInt(modelId)));
        } catch (NumberFormatException e) {
            // no stored model id
        }
        if (model == null && btName != null) {
            model = getDeviceModel(btName);
        }
        if (model == null) {
            return null;
        }
        Drawable drawable = context.getDrawable(getMainDeviceImageID(model.getModelId(), color));
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Online manual URL (string id). */
    public static int getManualID(DeviceMmiConstants modelId) {
        return byModelType(modelId, R.string.url_manual_eah_az70, R.string.url_manual_rz_s50,
                R.string.url_manual_rz_s30, R.string.url_web_manual);
    }

    /** App user guide URL (string id). */
    public static int getUserGuideID() {
        return R.string.url_app_info_guide_global;
    }

    /** URL of the firmware update contents (string id). */
    public static int getUpdateContentLinkID(DeviceMmiConstants modelId) {
        return byModelType(modelId, R.string.url_update_content_eah_az70, R.string.url_update_content_rz_s50,
                R.string.url_update_content_rz_s30, R.string.empty);
    }

    /** Maintenance site URL (string id); the empty string for models without one. */
    public static int getMaintenanceUrlResorceId(DeviceMmiConstants modelId) {
        return byModelType(modelId, R.string.url_maintenance_eah_az70, R.string.url_maintenance_rz_s50,
                R.string.url_maintenance_rz_s30, R.string.empty);
    }

    /** File name of the downloaded firmware in the files dir; "" for models without FOTA. */
    public static String getBinDownlodedName(DeviceMmiConstants modelId) {
        ModelType type = getModelType(modelId);
        return (type == null) ? "" : "fota_" + type.name().toLowerCase() + ".bin";
    }

    /** Model tag of the firmware server and its promote XML; null for models without FOTA. */
    public static String getFotaTagName(DeviceMmiConstants modelId) {
        ModelType type = getModelType(modelId);
        return (type == null) ? null : type.name().replace('_', '-');
    }

    /**
     * @param isRelease kept for the callers: both families use the one update server
     */
    public static String getAppXmlUrl(boolean isRelease) {
        return APP_XML_URL;
    }

    /** Wait for a mode change to reconnect, in seconds. */
    public static int getTimeoutSeconds() {
        return 30;
    }
}
