/*
 * Static helpers with no shared state: error logging under the fixed tag "Dreamie Planner", a
 * debug hook, and getters for fixed string tables. The tables are color palette names; face,
 * health, place, category and transport icon names; and four key parts. Each table getter builds a
 * new array on every call, so a caller can change its copy without affecting other callers.
 */
package com.zallera.dreamie_planner.data;

import android.util.Log;

public class Utils {
    public static void logError(String message) {
        // A null message is skipped, so nothing is logged for it.
        if (message != null) {
            Log.e("Dreamie Planner", message);
        }
    }

    public static void logDebug(String message) {
        // Intentionally does nothing.
    }

    /**
     * 22 names. "default" comes first, at index 0, ahead of the palette_ entries. Index 1 is
     * "palette_red" and index 21, the last, is "palette_black". Inserting or removing a name
     * shifts the index of every later one.
     */
    public static String[] getPaletteNames() {
        return new String[]{
                "default",
                "palette_red",
                "palette_pink",
                "palette_pink_light",
                "palette_purple",
                "palette_purple_deep",
                "palette_indigo",
                "palette_blue",
                "palette_blue_light",
                "palette_cyan",
                "palette_teal",
                "palette_green",
                "palette_green_light",
                "palette_lime",
                "palette_yellow",
                "palette_amber",
                "palette_orange_deep",
                "palette_orange",
                "palette_brown",
                "palette_gray",
                "palette_gray_blue",
                "palette_black"
        };
    }

    /**
     * 16 names, all with the ic_f_ prefix and in alphabetical order, from ic_f_angry at index 0 to
     * ic_f_wow at index 15.
     */
    public static String[] getFaceIconNames() {
        return new String[]{
                "ic_f_angry",
                "ic_f_bad",
                "ic_f_bored",
                "ic_f_confused",
                "ic_f_cool",
                "ic_f_dull",
                "ic_f_good",
                "ic_f_happy",
                "ic_f_love",
                "ic_f_nerd",
                "ic_f_nice",
                "ic_f_ok",
                "ic_f_sad",
                "ic_f_tease",
                "ic_f_unwell",
                "ic_f_wow"
        };
    }

    /**
     * 14 names. Not all share the ic_health_ prefix: ic_fitness, ic_sex, ic_smoke, ic_hotel,
     * ic_hospital and ic_wheel_chair do not, so the prefix cannot pick out this group.
     */
    public static String[] getHealthIconNames() {
        return new String[]{
                "ic_health_dna",
                "ic_fitness",
                "ic_health_healing",
                "ic_health_heart_rate",
                "ic_health_inject",
                "ic_health_pill",
                "ic_health_pulse",
                "ic_sex",
                "ic_smoke",
                "ic_hotel",
                "ic_health_stethoscope",
                "ic_health_tooth",
                "ic_hospital",
                "ic_wheel_chair"
        };
    }

    /**
     * Four strings in a fixed order; any code that joins them has to keep index order 0 to 3.
     */
    public static String[] getPublicKeyParts() {
        return new String[]{
                "YOUR_PLAY_LICENSE_KEY_PART_1",
                "YOUR_PLAY_LICENSE_KEY_PART_2",
                "YOUR_PLAY_LICENSE_KEY_PART_3",
                "YOUR_PLAY_LICENSE_KEY_PART_4"
        };
    }

    /**
     * 28 names, from ic_place_acropolis at index 0 to ic_place_tajmahal at index 27. Most use
     * ic_place_, but ic_bank, ic_beach and ic_mountain do not.
     */
    public static String[] getPlaceIconNames() {
        return new String[]{
                "ic_place_acropolis",
                "ic_place_airport",
                "ic_bank",
                "ic_place_barn",
                "ic_beach",
                "ic_place_bigben",
                "ic_place_camping",
                "ic_place_castle",
                "ic_place_church",
                "ic_place_circus",
                "ic_place_colosseum",
                "ic_place_dubai",
                "ic_place_easter_island",
                "ic_place_eiffel",
                "ic_place_empire_state",
                "ic_place_golden_gate",
                "ic_place_great_wall",
                "ic_place_igloo",
                "ic_place_kilimanjaro",
                "ic_place_kremlin",
                "ic_place_london_eye",
                "ic_place_mosque",
                "ic_mountain",
                "ic_place_opera_house",
                "ic_place_park",
                "ic_place_pisa",
                "ic_place_stonehenge",
                "ic_place_tajmahal"
        };
    }

    /**
     * 84 names. ic_circle comes first, the rest run alphabetically through ic_world, and five more
     * follow, from ic_baseball to the end.
     */
    public static String[] getCategoryIconNames() {
        return new String[]{
                "ic_circle",
                "ic_bath",
                "ic_book",
                "ic_bookmark",
                "ic_broom",
                "ic_brush",
                "ic_cake",
                "ic_camera",
                "ic_chart",
                "ic_cloud",
                "ic_coffee",
                "ic_cosmetic",
                "ic_couple",
                "ic_coupon",
                "ic_credit_card",
                "ic_doc",
                "ic_drink",
                "ic_dry",
                "ic_eat",
                "ic_electric",
                "ic_fire",
                "ic_fishing",
                "ic_flower",
                "ic_gambling",
                "ic_games",
                "ic_gas",
                "ic_gavel",
                "ic_gift",
                "ic_grocery",
                "ic_headset",
                "ic_heart",
                "ic_home",
                "ic_ironing",
                "ic_keyboard",
                "ic_kid",
                "ic_label",
                "ic_laptop",
                "ic_laundry",
                "ic_lock",
                "ic_money",
                "ic_moon_half",
                "ic_movie",
                "ic_music",
                "ic_package",
                "ic_palette",
                "ic_pencil",
                "ic_pet",
                "ic_phone",
                "ic_pool",
                "ic_power",
                "ic_print",
                "ic_radio",
                "ic_receipt",
                "ic_refig",
                "ic_repair",
                "ic_restaurant",
                "ic_salon",
                "ic_school",
                "ic_seat",
                "ic_shopping",
                "ic_shopping_bag",
                "ic_snow",
                "ic_sofa",
                "ic_star",
                "ic_store",
                "ic_sun",
                "ic_talk",
                "ic_text",
                "ic_thumb_down",
                "ic_thumb_up",
                "ic_ticket",
                "ic_toilet",
                "ic_tv",
                "ic_vacuum_cleaner",
                "ic_video",
                "ic_wallet",
                "ic_water",
                "ic_work",
                "ic_world",
                "ic_baseball",
                "ic_basketball",
                "ic_beach_ball",
                "ic_football",
                "ic_valleyball"
        };
    }

    /**
     * 10 names, not in alphabetical order, from ic_bike at index 0 to ic_run at index 9; callers
     * get them in exactly this order.
     */
    public static String[] getTransportIconNames() {
        return new String[] {
                "ic_bike",
                "ic_boat",
                "ic_bus",
                "ic_car",
                "ic_flight",
                "ic_motorcycle",
                "ic_taxi",
                "ic_train",
                "ic_walk",
                "ic_run"
        };
    }
}
