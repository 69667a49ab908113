/*
 * Maps a device's OEM model to one of three fixed lists of property names.
 * ManagedPropertyNames.getAllBy asks TemplateTypeA, TemplateTypeB and TemplateTypeF in that order.
 * Each findBy removes "-dev" from the model only to compare it against its own accepted models,
 * and returns either an instance holding the unchanged model or null. The first match supplies
 * getManagedPropertyNames; a model in none of the lists yields null.
 */
package com.lormevik.aylasdk;

import android.text.TextUtils;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;

import java.util.Arrays;

/**
 * デバイスの種別を判断する
 */
public class FGLDeviceTemplateType {

    public static class ManagedPropertyNames {

        private static final String TAG = "ManagedPropertyNames";

        public ManagedPropertyNames() {}

        /**
         * Returns null after a warning log when no type accepts the model, so callers must check.
         * The three accepted-model lists do not overlap, so the A, B, F order only decides which
         * check runs first.
         */
        public static String[] getAllBy(AylaDevice device) {
            TemplateType templateType = TemplateTypeA.findBy(device);

            if (templateType == null) {
                templateType = TemplateTypeB.findBy(device);
                if (templateType == null) {
                    templateType = TemplateTypeF.findBy(device);
                    if (templateType == null) {
                        AylaLog.w(TAG, "Not found TemplateType class --" + device.getOemModel());
                        return null;
                    }
                }
            }

            return templateType.getManagedPropertyNames();
        }

    }

    public static abstract class TemplateType {

        protected String mOemModel;

        /**
         * Static methods are hidden, not overridden, so this base version, which returns null,
         * runs only when called through TemplateType itself. getAllBy names each subclass
         * explicitly.
         */
        public static TemplateType findBy(AylaDevice device) { return null; }

        public static String filteredOemModelFrom(String[] acceptModels, AylaDevice device) {
            String filteredModel = device.getOemModel();
            // For example, "AP-WB2E-dev" becomes "AP-WB2E" for the lookup and matches, and the
            // original "AP-WB2E-dev" is returned. "AP-WB2E-test" matches nothing and yields null.
            // replace removes every "-dev", not only a trailing one.
            String filteredModelWithoutEnv = filteredModel.replace("-dev", "");
            if (!Arrays.asList(acceptModels).contains(filteredModelWithoutEnv)) {
                filteredModel = null;
            }
            return filteredModel;
        };

        public TemplateType(String oemModel) {
            this.mOemModel = oemModel;
        }

        /**
         * Subclasses build a new array on each call, because the initializer runs every time, so a
         * caller's changes to one result do not affect later calls.
         */
        abstract public String[]  getManagedPropertyNames();    // Managed property names

    }

    public static class TemplateTypeA extends TemplateType {

        public static TemplateType findBy(AylaDevice device) {
            // Eleven accepted models across the WA, WC and WD series.
            final String[] acceptModels = {
                    "AP-WA1E", "AP-WA2E", "AP-WA3E", "AP-WA4E", "AP-WA5E", "AP-WA6E",
                    "AP-WC1E", "AP-WC2E", "AP-WC3E", "AP-WC4E",
                    "AP-WD1E"
            };
            final String filteredOemModel = TemplateType.filteredOemModelFrom(acceptModels, device);

            // isEmpty also covers the null that filteredOemModelFrom returns when nothing matches.
            if (TextUtils.isEmpty(filteredOemModel)) {
                return null;
            }
            return new TemplateTypeA(filteredOemModel);
        }

        public TemplateTypeA(String oemModel) {
            super(oemModel);
        }

        @Override
        public String[] getManagedPropertyNames() {
            // 33 names. All three lists include refresh, device_name, building_name and
            // error_code, the properties written by FGLDeviceRefreshCommand.
            final String[] props = {
                    "operation_mode",
                    "fan_speed",
                    "adjust_temperature",
                    "af_vertical_direction",
                    "af_vertical_swing",
                    "af_horizontal_direction",
                    "af_horizontal_swing",
                    "outdoor_low_noise",
                    "indoor_fan_control",
                    "human_det_auto_save",
                    "min_heat",
                    "powerful_mode",
                    "coil_dry_mode",
                    "economy_mode",
                    "master_timer_on_off_1",
                    "master_timer_on_off_2",
                    "error_code",
                    "demand_control",
                    "filter_sign_reset_display",
                    "op_status",
                    "device_name",
                    "building_name",
                    "wifi_led_enable",
                    "service_contact_name",
                    "service_contact_phone",
                    "service_contact_email",
                    "af_horizontal_num_dir",
                    "af_vertical_num_dir",
                    "device_capabilities",
                    "display_temperature",
                    "get_prop",
                    "human_det",
                    "refresh"
            };
            return props;
        }

    }

    public static class TemplateTypeB extends TemplateType {

        public static TemplateType findBy(AylaDevice device) {

            // Four accepted models, all in the WB series.
            final String[] acceptModels = {
                    "AP-WB1E", "AP-WB2E", "AP-WB3E", "AP-WB4E"
            };

            final String filteredOemModel = TemplateType.filteredOemModelFrom(acceptModels, device);

            if (TextUtils.isEmpty(filteredOemModel)) {
                return null;
            }

            return new TemplateTypeB(filteredOemModel);
        }

        public TemplateTypeB(String oemModel) {
            super(oemModel);
        }

        @Override
        public String[] getManagedPropertyNames() {
            // 20 names. Airflow direction is covered only by af_vertical_move_step1 and
            // af_horizontal_move_step1, in place of the direction, swing and num_dir properties of
            // the other two types.
            final String[] props = {
                    "operation_mode",
                    "fan_speed",
                    "adjust_temperature",
                    "af_vertical_move_step1",
                    "af_horizontal_move_step1",
                    "economy_mode",
                    "master_timer_on_off_1",
                    "master_timer_on_off_2",
                    "error_code",
                    "demand_control",
                    "filter_sign_reset_display",
                    "op_status",
                    "device_name",
                    "building_name",
                    "wifi_led_enable",
                    "service_contact_name",
                    "service_contact_phone",
                    "service_contact_email",
                    "device_capabilities",
                    "refresh"
            };
            return props;
        }

    }

    public static class TemplateTypeF extends TemplateType {

        public static TemplateType findBy(AylaDevice device) {

            // Four WF models. These also take the "AP-WF" branch of
            // FGLDeviceRefreshCommand.getDefaultDeviceName.
            final String[] acceptModels = {
                    "AP-WF1E", "AP-WF2E", "AP-WF3E", "AP-WF4E"
            };

            final String filteredOemModel = TemplateType.filteredOemModelFrom(acceptModels, device);

            if (TextUtils.isEmpty(filteredOemModel)) {
                return null;
            }

            return new TemplateTypeF(filteredOemModel);
        }

        public TemplateTypeF(String oemModel) {
            super(oemModel);
        }

        @Override
        public String[] getManagedPropertyNames() {
            // 34 names: the TemplateTypeA list with monitor1 in place of
            // filter_sign_reset_display, plus filter_sign_reset.
            final String[] props = {
                    "operation_mode",
                    "fan_speed",
                    "adjust_temperature",
                    "af_vertical_direction",
                    "af_vertical_swing",
                    "af_horizontal_direction",
                    "af_horizontal_swing",
                    "outdoor_low_noise",
                    "indoor_fan_control",
                    "human_det_auto_save",
                    "min_heat",
                    "powerful_mode",
                    "coil_dry_mode",
                    "economy_mode",
                    "master_timer_on_off_1",
                    "master_timer_on_off_2",
                    "error_code",
                    "demand_control",
                    "monitor1",
                    "op_status",
                    "device_name",
                    "building_name",
                    "wifi_led_enable",
                    "service_contact_name",
                    "service_contact_phone",
                    "service_contact_email",
                    "af_horizontal_num_dir",
                    "af_vertical_num_dir",
                    "device_capabilities",
                    "display_temperature",
                    "filter_sign_reset",
                    "get_prop",
                    "human_det",
                    "refresh"
            };
            return props;
        }

    }

}
