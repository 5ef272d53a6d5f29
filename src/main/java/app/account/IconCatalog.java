/*
 * Maps icon choices and palette colors to values the UI can draw. The ordinal of each IconName
 * constant is the number in a drawable resource named icon_<ordinal>, and getIconRes turns that
 * number into a resource id. The icons and moneyIcons arrays set which constants are offered and
 * in what order, and the ordinal fields name special entries such as the default icon. Lookups
 * share one static cache, so each index is resolved against the package resources at most once per
 * process, and an index with no drawable falls back to the default icon. The colors and
 * colorShades tables hold a flat palette and, for each palette entry, a row of related shades.
 */
package app.account;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;

import app.ui.AppUtils;

/**
 * Has no instance state and is used only through its static members. The class is abstract, so it
 * is never instantiated, although it could still be subclassed.
 */
public abstract class IconCatalog {

    /**
     * Order of the general icon picker, which is independent of the IconName declaration order.
     * For example, SHOPPING_BASKET comes first here but has ordinal 14, so it is drawn from
     * icon_14. The element type is Enum rather than IconName, so code outside app.account can call
     * ordinal() on entries even though IconName is package-private. OTHER_MORE is both the last
     * entry here and the default fallback icon.
     */
    public static final Enum[] icons = {IconName.SHOPPING_BASKET, IconName.SHOPPING_CART_2, IconName.SHOPPING_BASKET2,
            IconName.SHOPPING_LOCAL_MOLL, IconName.SHOPPING_BAG, IconName.SHOPPING_BAG_SHOPPING, IconName.SHOPPING_HANDBAG,
            IconName.SHOPPING_STORE, IconName.FOOD_RESTAURANT, IconName.FOOD_RESTAURANT2, IconName.FOOD_ROOM_SERVICE,
            IconName.FOOD_CHEF, IconName.FOOD_CHICKEN_140, IconName.FOOD_STEAK, IconName.FOOD_FISH, IconName.FOOD_SUSHI,
            IconName.FOOD_CRAB, IconName.FOOD_CHEESE, IconName.FOOD_CARROT, IconName.FOOD_AVOCADO,
            IconName.FOOD_CHILLI, IconName.FOOD_APPLE, IconName.FOOD_BLACKBERRY_220, IconName.FOOD_STRAWBERRY,
            IconName.FOOD_GRILL_210, IconName.FOOD_SWEETS_CANDY_50, IconName.FOOD_SWEETS_CANDYCANE, IconName.FOOD_SWEETS_DONUT,
            IconName.FOOD_CROISSANT, IconName.FOOD_PRETZEL, IconName.FOOD_BREAD_SLICE, IconName.FOOD_BARLEY, IconName.FOOD_ICE_CREAM,
            IconName.FOOD_BURGER, IconName.FOOD_PIZZA, IconName.FOOD_WRAP, IconName.FOOD_BOWL, IconName.FOOD_ASIAN,
            IconName.DRINKS_COFFEE_PAPER_GLASS, IconName.DRINKS_BREAKFAST, IconName.DRINKS_BAR, IconName.DRINKS_BEAR,
            IconName.DRINKS_BOTTLE, IconName.DRINKS_BUBBLE, IconName.DRINKS_CHAMPAIGN, IconName.DRINKS_WINE, IconName.DRINKS_SOFT,
            IconName.TRANSPORT_DIRECTIONS_BUS, IconName.TRANSPORT_DIRECTIONS_CAR, IconName.TRANSPORT_SPORTS_CAR,
            IconName.TRANSPORT_LOCAL_TRAIN, IconName.TRANSPORT_TAXI_380, IconName.TRANSPORT_LOCAL_TAXI, IconName.TRANSPORT_LOCAL_GAS_STATION,
            IconName.TRANSPORT_ROAD_VARIANT, IconName.TRANSPORT_LOCAL_PARKING, IconName.TRANSPORT_DIRECTIONS_BIKE, IconName.TRANSPORT_MOTORCYCLE,
            IconName.TRANSPORT_SCOOTER, IconName.TRANSPORT_SCOOTER_FAST, IconName.TRANSPORT_BATTERY_370, IconName.TRANSPORT_STEERING,
            IconName.TRANSPORT_STOP, IconName.TRANSPORT_ROAD, IconName.TRANSPORT_SEA_TRANSPORT, IconName.TRANSPORT_SKIING_SNOW, IconName.TRANSPORT_TRAILER,
            IconName.TRANSPORT_TRUCK_CARGO, IconName.TRANSPORT_LOCAL_SHIPPING, IconName.TRANSPORT_TRUCK, IconName.TRANSPORT_TUK_TUK,
            IconName.TRANSPORT_TRACTOR, IconName.TRANSPORT_CHOPPER, IconName.TRANSPORT_PLANE, IconName.TRANSPORT_DRONE, IconName.FUN_LOCAL_MOVIES,
            IconName.FUN_ONDEMAND_VIDEO, IconName.FUN_SLED, IconName.FUN_CONCERT_ROCK, IconName.FUN_CONCERT_SING, IconName.FUN_BALLET, IconName.FUN_DESIGN,
            IconName.FUN_FUNNY_FACE, IconName.FUN_FUNNY_MASK, IconName.FUN_PIANO, IconName.FUN_LENS_SHUTTER_240, IconName.FUN_MICROPHONE,
            IconName.FUN_MOVIES, IconName.FUN_PARTY, IconName.FUN_SHOW, IconName.FUN_TICKET, IconName.FUN_VIDEO, IconName.FUN_WEDDING,
            IconName.FUN_AUDIOTRACK, IconName.FUN_GAME_GUITAR_PICK, IconName.FUN_PALETTE, IconName.HOME_PLACES_HOME_1,
            IconName.HOME_PLACES_HOME_3, IconName.HOME_FLASH, IconName.HOME_WATER, IconName.HOME_FIRE, IconName.HOME_PHONE,
            IconName.HOME_KITCHEN, IconName.HOME_LOCAL_LAUNDARY_SERVICE_110, IconName.HOME_IRON,IconName.HOME_EVENT_SEAT, IconName.HOME_WEEKEND,
            IconName.HOME_BUILD, IconName.HOME_BRUSH, IconName.HOME_GARBAGE, IconName.HOME_HAMMER_270, IconName.HOME_HARDWARE,
            IconName.HOME_GARAGE, IconName.HOME_SAFETY_FIRE, IconName.HOME_LOCK, IconName.HOME_TOOLS_HAMMER, IconName.HOME_TOOLS_PALETTE,
            IconName.HOME_CONSTRUCTION_HELMET, IconName.HOME_TOOL_TROWEL, IconName.HOME_FORMAT_PAINT, IconName.HOME_BROOM,
            IconName.DECOR_TREE_CHRISTMAS, IconName.DECOR_PLANT, IconName.DECOR_PLANT2, IconName.DECOR_TREE_VALLEY, IconName.DECOR_WATER_SUN,
            IconName.DECOR_PLANT3, IconName.DECOR_FILTER_VINTAGE, IconName.CLOTHES_T_SHIRT, IconName.CLOTHES_UNDERSHIRT,
            IconName.CLOTHES_BOOTS_LADY_130, IconName.CLOTHES_GLOVES, IconName.CLOTHES_BATHROOM_170, IconName.CLOTHES_CAP2, IconName.CLOTHES_DRESS,
            IconName.CLOTHES_FOOTWEAR_HEELS, IconName.CLOTHES_SNEAKERS, IconName.CLOTHES_SOCK, IconName.CLOTHES_WINTER, IconName.CLOTHES_SHORTS,
            IconName.CLOTHES_SKIRT, IconName.CLOTHES_TROUSERS, IconName.CLOTHES_BIKINI_180, IconName.CLOTHES_BRA, IconName.CLOTHES_VEST,
            IconName.CLOTHES_HANGER, IconName.FAMILY_GENDER_MALE, IconName.FAMILY_GENDER_FEMALE, IconName.FAMILY_ACCESSIBILTY,
            IconName.FAMILY_MAN_MULTI, IconName.FAMILY_MAN, IconName.FAMILY_WOMAN, IconName.FAMILY_FACE, IconName.FAMILY_FAVORITE,
            IconName.FAMILY_SWANS_200, IconName.FAMILY_HAND_SHAKE, IconName.FAMILY_BABY, IconName.FAMILY_GIRL, IconName.FAMILY_CHILD_FRIENDLY,
            IconName.FAMILY_CARE, IconName.FAMILY_CARE_CLOTHES, IconName.FAMILY_CARE_DIAPER, IconName.EDUCATION_SCHOOL, IconName.EDUCATION_SCHOOL0,
            IconName.EDUCATION_GRADUATION_190, IconName.EDUCATION_LOCAL_LIBRARY, IconName.EDUCATION_SCIENCE, IconName.EDUCATION_BRAIN,
            IconName.EDUCATION_LIGHT_BULB, IconName.EDUCATION_TRANSLATE, IconName.EDUCATION_CHECKLIST, IconName.OFFICE_BOOKS, IconName.OFFICE_FILE,
            IconName.OFFICE_DRAWER, IconName.OFFICE_FOLDER, IconName.OFFICE_BUILDING_310, IconName.OFFICE_PENCIL, IconName.OFFICE_SAFETY_PIN,
            IconName.OFFICE_SEND_EMAIL, IconName.OFFICE_PIN_100, IconName.OFFICE_ATTACHMENT, IconName.OFFICE_ORIGAMI_PAPER,
            IconName.HEALTH_TOOTH, IconName.HEALTH_BOWL, IconName.HEALTH_COVID19_250, IconName.HEALTH_INSURANCE, IconName.HEALTH_HOSPITAL,
            IconName.HEALTH_INSTRUMENT, IconName.HEALTH_PILL, IconName.HEALTH_HEALING, IconName.HEALTH_CONDOM, IconName.HEALTH_SOS,
            IconName.HEALTH_LOCAL_HOSPITAL_80, IconName.HEALTH_LAB, IconName.HEALTH_TUBE, IconName.HEALTH_VACCINE, IconName.HEALTH_PULSE,
            IconName.HEALTH_LOTUS, IconName.HEALTH_STONE, IconName.HEALTH_ROBE_260, IconName.HEALTH_MASSAGE, IconName.HEALTH_SPA_20,
            IconName.CARE_BATHROOM, IconName.CARE_BEAUTY_LIPSTICK_90, IconName.CARE_CREAM_330, IconName.CARE_PERFUME, IconName.CARE_EYES,
            IconName.CARE_CHAIR, IconName.CARE_BEARD, IconName.CARE_BEAUTY_COMB, IconName.CARE_CUT, IconName.CARE_SCISSORS,
            IconName.ACCESSORIES_SUNGLASSES, IconName.ACCESSORIES_NECKLACE_151, IconName.ACCESSORIES_HANDMADE_BAG, IconName.ACCESSORIES_EARRINGS,
            IconName.ACCESSORIES_NECKLACE2, IconName.ACCESSORIES_RIBBON, IconName.ACCESSORIES_BAG_CARRY, IconName.ACCESSORIES_DIAMOND,
            IconName.HOLIDAY_BELLS, IconName.HOLIDAY_LIGHTS, IconName.HOLIDAY_SOCK, IconName.HOLIDAY_GIFT, IconName.HOLIDAY_STARS,
            IconName.HOLIDAY_SWEETS_CAKE_120, IconName.HOLIDAY_REWARDS_GIFT, IconName.HOLIDAY_CREATION, IconName.HOLIDAY_CHRISTMAS_DECORATIVE_BALL,
            IconName.SPORT_BASKETBALL, IconName.SPORT_SOCCER_BALL_360, IconName.SPORT_AMERICAN_FOOTBALL, IconName.SPORT_BOWLING,
            IconName.SPORT_TENNIS_BALL, IconName.SPORT_PING_PONG, IconName.SPORT_DUMBBELL, IconName.SPORT_BADMINTON, IconName.SPORT_POOL,
            IconName.SPORT_AWARD_TROPHY, IconName.SPORT_AWARD_STAR_340, IconName.SPORT_MEDAL, IconName.SPORT_BOXING, IconName.SPORT_KIMONO,
            IconName.SPORT_CABLE_CAR, IconName.SPORT_CARD_GAME, IconName.SPORT_CHESS_KNIGHT, IconName.SPORT_SOCCER_FIELD, IconName.SPORT_COURT,
            IconName.SPORT_FITNESS_BICYCLE, IconName.SPORT_HAND_GRIP, IconName.SPORT_GREEK_OLIVE_350, IconName.SPORT_GREEK_GOD, IconName.SPORT_HOCKEY,
            IconName.SPORT_FLOAT, IconName.SPORT_SKATING, IconName.SPORT_SNOW, IconName.SPORT_SKIING, IconName.SPORT_SKIING_DOWN,
            IconName.SPORT_RIDING, IconName.SPORT_RAFTING, IconName.SPORT_AIRCRAFT, IconName.SPORT_TARGET, IconName.SPORT_WHISTLE,
            IconName.SPORT_YOGA, IconName.SPORT_CASINO, IconName.SPORT_VIDEOGAME_ASSET, IconName.SPORT_GAME_ROBOT, IconName.SPORT_VIDEO_GAMES_PACMAN,
            IconName.SPORT_APPLE_VISION, IconName.JOB_DOMAIN, IconName.JOBS_CITY, IconName.JOBS_HAMMER_ANVIL,
            IconName.JOBS_BUSINESS_CENTER, IconName.JOBS_ARMY, IconName.JOBS_CLOTHES, IconName.JOBS_LEGAL_280, IconName.JOBS_MEETING,
            IconName.JOBS_POLICE, IconName.TRAVEL_EARTH, IconName.TRAVEL_FLIGHT_TAKEOFF, IconName.TRAVEL_FLIGHT, IconName.TRAVEL_PUBLIC,
            IconName.TRAVEL_MAP, IconName.TRAVEL_HOTEL, IconName.TRAVEL_ANCHOR, IconName.TRAVEL_BAGGAGE, IconName.TRAVEL_PILLAR,
            IconName.TRAVEL_PISA, IconName.TRAVEL_PIN_390, IconName.TRAVEL_SAILING, IconName.TRAVEL_PACKAGE, IconName.TRAVEL_HOTEL0,
            IconName.TRAVEL_CAMPING, IconName.TRAVEL_TERRAIN, IconName.TRAVEL_TROLLEY_BOX, IconName.TRAVEL_WB_SUNNY, IconName.TRAVEL_BEACH_ACCESS_60,
            IconName.TRAVEL_NATURE, IconName.TRAVEL_DIRECTIONS_BOAT_70, IconName.ANIMALS_CAT, IconName.ANIMALS_DOG, IconName.ANIMALS_PETS,
            IconName.ANIMALS_DOG_BONE, IconName.ANIMALS_PETS_PAW, IconName.ANIMALS_DOG_FOOD_160, IconName.ANIMALS_ELEPHANT,
            IconName.ANIMALS_FOOD_VEGAN, IconName.ANIMALS_GORILLA, IconName.ANIMALS_INSECT, IconName.ANIMALS_PARROT, IconName.ANIMALS_PETS_TICK,
            IconName.ANIMALS_RAT, IconName.DEVICES_PHONE_ANDROID, IconName.DEVICES_COMPUTER, IconName.DEVICES_WATCH, IconName.DEVICES_PODS,
            IconName.DEVICES_CAMERA_230, IconName.FUN_SPEAKER, IconName.OTHER_SECURITY, IconName.OTHER_SMOKE_ROOM, IconName.OTHER_ALARM,
            IconName.OTHER_CHRISTMAS, IconName.OTHER_SLEEP, IconName.OTHER_ET, IconName.OTHER_FLAG, IconName.OTHER_LABORATORY_TEST,
            IconName.OTHER_MOBILE_ME_320, IconName.OTHER_SKULL, IconName.OTHER_RADIOACTIVE, IconName.OTHER_RAIN, IconName.OTHER_RATING,
            IconName.OTHER_RECEIPT, IconName.OTHER_RECYCLING, IconName.OTHER_MORE,};

    /**
     * Separate list of icons offered for money-related choices, typed as Enum for the same reason
     * as icons. Each entry's ordinal, not its position in this array, selects the drawable.
     * MONEY_BANK, for example, is fourth in this array but has ordinal 2, so it maps to icon_2.
     */
    public static final Enum[] moneyIcons = {IconName.MONEY_WALLET0, IconName.MONEY_WALLET1, IconName.MONEY_COIN_PURSE_1,
            IconName.MONEY_BUSINESS_BRIEFCASE_CASH, IconName.MONEY_BANK, IconName.MONEY_SAFE0, IconName.MONEY_TREASURE,
            IconName.MONEY_GOLD_NUGGETS, IconName.MONEY_PIGGY_BANK, IconName.MONEY_COIN_STACK_2, IconName.MONEY_COIN_STACK_1,
            IconName.MONEY_SERVER_2_LINE, IconName.MONEY_DATABASE, IconName.MONEY_CREDIT_CARD, IconName.MONEY_CARD_TRAVEL,
            IconName.MONEY_CARD_GIFT, IconName.MONEY_CARD_MEMBERSHIP_30, IconName.MONEY_LOCAL_ATM, IconName.MONEY_CREDIT_CARD_AMEX,
            IconName.MONEY_CREDIT_CARD_MASTERCARD, IconName.MONEY_CREDIT_CARD_VISA_40, IconName.MONEY_BANK_NOTE_10, IconName.MONEY_ATM_2,
            IconName.MONEY_PRICE_RISE, IconName.MONEY_TRENDING_UP, IconName.MONEY_ABACUS, IconName.MONEY_CALCULATOR, IconName.MONEY_BEGGING,
            IconName.MONEY_DEAL, IconName.MONEY_CAT, IconName.MONEY_HORSESHOE, IconName.MONEY_CLOVER, IconName.MONEY_BILL, IconName.MONEY_BILL2,
            IconName.MONEY_BILLS_290, IconName.MONEY_SIGN, IconName.MONEY_COIN, IconName.MONEY_WALLET, IconName.MONEY_WALLET2, IconName.MONEY_PAYPAL,
            IconName.MONEY_PERFORMANCE, IconName.MONEY_SAVINGS_BANK, IconName.MONEY_SAVINGS_DRAWER_300, IconName.MONEY_SAVINGS_FLOWER,
            IconName.MONEY_SAVINGS_SEEDLING, IconName.MONEY_SAFE, IconName.MONEY_SMILEY_SMILE_2, IconName.MONEY_COIN_RECEIVE,
            IconName.MONEY_BANKING_SPREADING_3, IconName.MONEY_BANKING_SPENDINGS_2, IconName.MONEY_SALE, IconName.MONEY_SIGN_DOLLAR,
            IconName.MONEY_SIGN_EURO, IconName.MONEY_SIGN_POUND, IconName.MONEY_SIGN_YEN, IconName.MONEY_SIGN_RUBLE, IconName.MONEY_SIGN_BITCOIN,
            IconName.MONEY_CRYPTO, IconName.MONEY_VIRTUAL_COIN, IconName.MONEY_PERCENT,

    };

    /**
     * Ordinals of the system icons, exposed as plain ints so callers can pass them straight to
     * getIconRes. SYSTEM_ADD and SYSTEM_COLLAPSE appear in neither picker array.
     */
    static final public int systemAddOrdinal = IconName.SYSTEM_ADD.ordinal();
    static final public int systemExpandOrdinal = IconName.SYSTEM_EXPAND.ordinal();
    static final public int systemCollapseOrdinal = IconName.SYSTEM_COLLAPSE.ordinal();
    /**
     * OTHER_MORE is the second IconName constant, so this is 1, and the fallback drawable is
     * icon_1. Reordering the enum would silently change which drawable is the fallback.
     */
    static final public int defaultIconOrdinal = IconName.OTHER_MORE.ordinal();
    /**
     * Maps an icon index to the resource id found for it, storing 0 when no drawable exists. It is
     * static, so it is filled lazily and kept for the life of the process. No lock guards it.
     */
    private static SparseIntArray iconCache = new SparseIntArray();


    // Resolves the drawable "icon_<index>" once and caches it; missing icons fall back to the default icon.
    public static int getIconRes(int index) {
        // The value -1 marks an index that has never been looked up. A stored 0 is different: it
        // means the lookup was done and found nothing, so that index is not looked up again.
        int res = iconCache.get(index, -1);

        if (res == -1) {
            // Only a cache miss needs a Context, so the context from AppUtils must be available
            // the first time each index is requested.
            Context ctx = AppUtils.getContext();

            // Builds the name from the number. Index 14 becomes "icon_14", which is then looked up
            // among the drawables of this app's package. getIdentifier returns 0 when no resource
            // has that name and type.
            res = ctx.getResources().getIdentifier("icon_" + index, "drawable", ctx.getPackageName());
            // The result is stored even when it is 0, so a missing drawable costs one
            // getIdentifier call and later calls hit the cache.
            iconCache.put(index, res);
        }

        // A zero id is replaced by resolving the default ordinal through this same method. That
        // inner call is itself cached, so repeated fallbacks stay cheap. Callers therefore receive
        // either a found id for the index or the id of icon_1.
        return res != 0 ? res : IconCatalog.getIconRes(defaultIconOrdinal);
    }

    /**
     * Returns a fixed ARGB color int. It is negative because its top alpha bit is set, which is
     * normal for opaque Android color ints. It holds the same constant as getDefaultColor.
     */
    public static int getBackgroundColor() {
        return -0x616162;
    }

    /**
     * Shortcut for the fallback icon. It goes through getIconRes, so it shares the cache and needs
     * a Context on its first call.
     */
    public static int getDefaultIconRes() {
        return IconCatalog.getIconRes(IconCatalog.defaultIconOrdinal);
    }

    /**
     * Same literal as getBackgroundColor. The two are separate methods, so changing one leaves the
     * other as it is.
     */
    public static int getDefaultColor() {
        return -0x616162;
    }

    /**
     * Flat palette of 19 base colors, built with Color.parseColor when the class is initialised.
     * Position i here lines up with row i of colorShades, so the two tables must keep the same
     * order and length.
     */
    public static final int[] colors =
            {Color.parseColor("#F44336"), //Red
            Color.parseColor("#E91E63"), // Pink
            Color.parseColor("#9C27B0"), // Purple
            Color.parseColor("#673AB7"), // Deep Purple
            Color.parseColor("#3F51B5"), // Indigo
            Color.parseColor("#2196F3"), // Blue
            Color.parseColor("#03A9F4"), // Light Blue
            Color.parseColor("#00BCD4"), // Cyan
            Color.parseColor("#009688"), // Teal
            Color.parseColor("#4CAF50"), // Green
            Color.parseColor("#8BC34A"), // Light Green
            Color.parseColor("#CDDC39"), // Lime
            Color.parseColor("#FFEB3B"), // Yellow
            Color.parseColor("#FFC107"), // Amber
            Color.parseColor("#FF9800"), // Orange
            Color.parseColor("#FF5722"), // Deep Orange
            Color.parseColor("#795548"), // Brown
            Color.parseColor("#9E9E9E"), // Grey
            Color.parseColor("#607D8B") // Blue Grey
    };

    /**
     * One row per entry in colors, in the same order, and each row's element at index 2 equals
     * that base color. Row 0 starts E57373, EF5350, F44336, matching colors[0]. The rows are
     * ragged: most have 10 shades, the rows at indexes 11 and 12 have 9, and the rows at indexes
     * 16 and 18 have 7. Code that picks a shade must therefore bound its index by the row's own
     * length, not by a fixed 10. In the first seven entries of each row, the hex values run from
     * lighter to darker.
     */
    public static final int[][] colorShades = {{Color.parseColor("#E57373"), Color.parseColor("#EF5350"), Color.parseColor("#F44336"), Color.parseColor("#E53935"), Color.parseColor("#D32F2F"), Color.parseColor("#C62828"), Color.parseColor("#B71C1C"), Color.parseColor("#D50000"), Color.parseColor("#FF1744"), Color.parseColor("#FF5252")},
            {Color.parseColor("#F06292"), Color.parseColor("#EC407A"), Color.parseColor("#E91E63"), Color.parseColor("#D81B60"), Color.parseColor("#C2185B"), Color.parseColor("#AD1457"), Color.parseColor("#880E4F"), Color.parseColor("#C51162"), Color.parseColor("#F50057"), Color.parseColor("#FF4081")},
            {Color.parseColor("#BA68C8"), Color.parseColor("#AB47BC"), Color.parseColor("#9C27B0"), Color.parseColor("#8E24AA"), Color.parseColor("#7B1FA2"), Color.parseColor("#6A1B9A"), Color.parseColor("#4A148C"), Color.parseColor("#AA00FF"), Color.parseColor("#D500F9"), Color.parseColor("#E040FB")},
            {Color.parseColor("#9575CD"), Color.parseColor("#7E57C2"), Color.parseColor("#673AB7"), Color.parseColor("#5E35B1"), Color.parseColor("#512DA8"), Color.parseColor("#4527A0"), Color.parseColor("#311B92"), Color.parseColor("#6200EA"), Color.parseColor("#651FFF"), Color.parseColor("#7C4DFF")},
            {Color.parseColor("#7986CB"), Color.parseColor("#5C6BC0"), Color.parseColor("#3F51B5"), Color.parseColor("#3949AB"), Color.parseColor("#303F9F"), Color.parseColor("#283593"), Color.parseColor("#1A237E"), Color.parseColor("#304FFE"), Color.parseColor("#3D5AFE"), Color.parseColor("#536DFE")},
            {Color.parseColor("#64B5F6"), Color.parseColor("#42A5F5"), Color.parseColor("#2196F3"), Color.parseColor("#1E88E5"), Color.parseColor("#1976D2"), Color.parseColor("#1565C0"), Color.parseColor("#0D47A1"), Color.parseColor("#2962FF"), Color.parseColor("#2979FF"), Color.parseColor("#448AFF")},
            {Color.parseColor("#4FC3F7"), Color.parseColor("#29B6F6"), Color.parseColor("#03A9F4"), Color.parseColor("#039BE5"), Color.parseColor("#0288D1"), Color.parseColor("#0277BD"), Color.parseColor("#01579B"), Color.parseColor("#0091EA"), Color.parseColor("#00B0FF"), Color.parseColor("#40C4FF")},
            {Color.parseColor("#4DD0E1"), Color.parseColor("#26C6DA"), Color.parseColor("#00BCD4"), Color.parseColor("#00ACC1"), Color.parseColor("#0097A7"), Color.parseColor("#00838F"), Color.parseColor("#006064"), Color.parseColor("#00B8D4"), Color.parseColor("#00E5FF"), Color.parseColor("#18FFFF")},
            {Color.parseColor("#4DB6AC"), Color.parseColor("#26A69A"), Color.parseColor("#009688"), Color.parseColor("#00897B"), Color.parseColor("#00796B"), Color.parseColor("#00695C"), Color.parseColor("#004D40"), Color.parseColor("#00BFA5"), Color.parseColor("#1DE9B6"), Color.parseColor("#64FFDA")},
            {Color.parseColor("#81C784"), Color.parseColor("#66BB6A"), Color.parseColor("#4CAF50"), Color.parseColor("#43A047"), Color.parseColor("#388E3C"), Color.parseColor("#2E7D32"), Color.parseColor("#1B5E20"), Color.parseColor("#00C853"), Color.parseColor("#00E676"), Color.parseColor("#69F0AE")},
            {Color.parseColor("#AED581"), Color.parseColor("#9CCC65"), Color.parseColor("#8BC34A"), Color.parseColor("#7CB342"), Color.parseColor("#689F38"), Color.parseColor("#558B2F"), Color.parseColor("#33691E"), Color.parseColor("#64DD17"), Color.parseColor("#76FF03"), Color.parseColor("#B2FF59")},
            {Color.parseColor("#DCE775"), Color.parseColor("#D4E157"), Color.parseColor("#CDDC39"), Color.parseColor("#C0CA33"), Color.parseColor("#AFB42B"), Color.parseColor("#9E9D24"), Color.parseColor("#827717"), Color.parseColor("#AEEA00"), Color.parseColor("#C6FF00")},
            {Color.parseColor("#FFF176"), Color.parseColor("#FFEE58"), Color.parseColor("#FFEB3B"), Color.parseColor("#FDD835"), Color.parseColor("#FBC02D"), Color.parseColor("#F9A825"), Color.parseColor("#F57F17"), Color.parseColor("#FFD600"), Color.parseColor("#FFEA00")},
            {Color.parseColor("#FFD54F"), Color.parseColor("#FFCA28"), Color.parseColor("#FFC107"), Color.parseColor("#FFB300"), Color.parseColor("#FFA000"), Color.parseColor("#FF8F00"), Color.parseColor("#FF6F00"), Color.parseColor("#FFAB00"), Color.parseColor("#FFC400"), Color.parseColor("#FFD740")},
            {Color.parseColor("#FFB74D"), Color.parseColor("#FFA726"), Color.parseColor("#FF9800"), Color.parseColor("#FB8C00"), Color.parseColor("#F57C00"), Color.parseColor("#EF6C00"), Color.parseColor("#E65100"), Color.parseColor("#FF6D00"), Color.parseColor("#FF9100"), Color.parseColor("#FFAB40")},
            {Color.parseColor("#FF8A65"), Color.parseColor("#FF7043"), Color.parseColor("#FF5722"), Color.parseColor("#F4511E"), Color.parseColor("#E64A19"), Color.parseColor("#D84315"), Color.parseColor("#BF360C"), Color.parseColor("#DD2C00"), Color.parseColor("#FF3D00"), Color.parseColor("#FF6E40")},
            {Color.parseColor("#A1887F"), Color.parseColor("#8D6E63"), Color.parseColor("#795548"), Color.parseColor("#6D4C41"), Color.parseColor("#5D4037"), Color.parseColor("#4E342E"), Color.parseColor("#3E2723")},
            {Color.parseColor("#E0E0E0"), Color.parseColor("#BDBDBD"), Color.parseColor("#9E9E9E"), Color.parseColor("#757575"), Color.parseColor("#616161"), Color.parseColor("#424242"), Color.parseColor("#212121"), Color.parseColor("#000000"), Color.parseColor("#CCCCCC"), Color.parseColor("#D8D8D8")},
            {Color.parseColor("#90A4AE"), Color.parseColor("#78909C"), Color.parseColor("#607D8B"), Color.parseColor("#546E7A"), Color.parseColor("#455A64"), Color.parseColor("#37474F"), Color.parseColor("#263238")}};

    /**
     * The declaration order is a storage format: a constant's ordinal is the number in its
     * drawable name, and the ordinal fields above capture it. Inserting, removing or reordering
     * constants shifts every later ordinal onto a different icon_<n> drawable. Several constants
     * sit at the ordinal their suffix shows, for example MONEY_BANK_NOTE_10 at 10, HEALTH_SPA_20
     * at 20 and MONEY_CARD_MEMBERSHIP_30 at 30, which makes a shift easy to spot.
     */
    enum IconName {
        /**
         * SYSTEM_EXPAND is ordinal 0 and OTHER_MORE is ordinal 1. These map to icon_0 and to
         * icon_1, the fallback icon.
         */
        SYSTEM_EXPAND, OTHER_MORE, MONEY_BANK, MONEY_WALLET0, MONEY_CREDIT_CARD, MONEY_SAFE0, MONEY_GOLD_NUGGETS,
        MONEY_SMILEY_SMILE_2, MONEY_COIN_STACK_1, MONEY_COIN_PURSE_1, MONEY_BANK_NOTE_10, MONEY_WALLET1, MONEY_PIGGY_BANK,
        MONEY_BUSINESS_BRIEFCASE_CASH, SHOPPING_BASKET, FOOD_RESTAURANT, FUN_LOCAL_MOVIES, TRANSPORT_DIRECTIONS_BUS,
        JOB_DOMAIN, FAMILY_FACE, HEALTH_SPA_20, SHOPPING_LOCAL_MOLL, TRAVEL_FLIGHT_TAKEOFF, EDUCATION_SCHOOL0,
        HOLIDAY_REWARDS_GIFT, MONEY_SERVER_2_LINE, MONEY_TRENDING_UP, MONEY_LOCAL_ATM, MONEY_CARD_TRAVEL,
        MONEY_CARD_GIFT, MONEY_CARD_MEMBERSHIP_30, MONEY_SIGN_DOLLAR, MONEY_COIN_STACK_2, MONEY_PERCENT,
        MONEY_SIGN_EURO, MONEY_SIGN_POUND, MONEY_SIGN_YEN, MONEY_SIGN_BITCOIN, MONEY_CREDIT_CARD_AMEX,
        MONEY_CREDIT_CARD_MASTERCARD, MONEY_CREDIT_CARD_VISA_40, MONEY_PRICE_RISE, MONEY_DATABASE,
        MONEY_SIGN_RUBLE, ANIMALS_PETS, ANIMALS_DOG_BONE, OTHER_SMOKE_ROOM, FAMILY_CHILD_FRIENDLY, SPORT_CASINO,
        FUN_SPEAKER, FOOD_SWEETS_CANDY_50, SPORT_VIDEO_GAMES_PACMAN, SPORT_VIDEOGAME_ASSET,
        SPORT_GAME_ROBOT, FUN_GAME_GUITAR_PICK, FUN_AUDIOTRACK, FAMILY_FAVORITE, FAMILY_GENDER_MALE, FAMILY_GENDER_FEMALE,
        FAMILY_ACCESSIBILTY, TRAVEL_BEACH_ACCESS_60, TRAVEL_WB_SUNNY, HOME_WEEKEND, TRAVEL_CAMPING,
        SPORT_SNOW, HOME_PLACES_HOME_3, TRAVEL_TERRAIN, TRAVEL_FLIGHT, JOBS_CITY, TRAVEL_PUBLIC, TRAVEL_DIRECTIONS_BOAT_70,
        TRAVEL_MAP, TRANSPORT_LOCAL_SHIPPING, TRANSPORT_LOCAL_TAXI, TRANSPORT_LOCAL_PARKING, TRANSPORT_LOCAL_TRAIN,
        TRANSPORT_DIRECTIONS_CAR, HEALTH_HEALING, TRANSPORT_DIRECTIONS_BIKE, TRANSPORT_LOCAL_GAS_STATION,
        HEALTH_LOCAL_HOSPITAL_80, HOME_BUILD, TRAVEL_EARTH, TRAVEL_NATURE, TRAVEL_HOTEL0, SPORT_DUMBBELL,
        DECOR_FILTER_VINTAGE, TRANSPORT_ROAD_VARIANT, SPORT_POOL, CARE_BEAUTY_COMB, CARE_BEAUTY_LIPSTICK_90,
        OTHER_SECURITY, SPORT_BASKETBALL, TRANSPORT_MOTORCYCLE, HOME_EVENT_SEAT, HEALTH_TUBE, HEALTH_PULSE,
        HOME_PLACES_HOME_1, HOME_FORMAT_PAINT, FOOD_PIZZA, OFFICE_PIN_100, HOME_KITCHEN,
        JOBS_BUSINESS_CENTER, DRINKS_COFFEE_PAPER_GLASS, EDUCATION_LOCAL_LIBRARY, EDUCATION_TRANSLATE, HOME_PHONE,
        DEVICES_PHONE_ANDROID, FUN_ONDEMAND_VIDEO, DEVICES_COMPUTER, HOME_LOCAL_LAUNDARY_SERVICE_110, HOME_FLASH,
        HOME_WATER, HOME_FIRE, DRINKS_BAR, DRINKS_BREAKFAST, FOOD_RESTAURANT2, HOLIDAY_CHRISTMAS_DECORATIVE_BALL,
        SHOPPING_STORE, SHOPPING_CART_2, HOLIDAY_SWEETS_CAKE_120, FOOD_BURGER, DRINKS_BEAR, CLOTHES_T_SHIRT,
        SHOPPING_BAG, SHOPPING_BASKET2, OFFICE_ORIGAMI_PAPER, SHOPPING_HANDBAG, MONEY_COIN_RECEIVE,
        FUN_PALETTE, CLOTHES_BOOTS_LADY_130, CLOTHES_HANGER, MONEY_ATM_2, MONEY_BANKING_SPREADING_3,
        JOBS_HAMMER_ANVIL, FOOD_SWEETS_CANDYCANE, HOME_BROOM, MONEY_SALE, TRAVEL_TROLLEY_BOX,
        HOLIDAY_CREATION, FOOD_CHICKEN_140, FOOD_BOWL, FOOD_BARLEY, ACCESSORIES_SUNGLASSES, CLOTHES_UNDERSHIRT,
        /**
         * SYSTEM_ADD and SYSTEM_COLLAPSE sit in the middle of the list, so their ordinals also
         * depend on every constant declared above them.
         */
        MONEY_BANKING_SPENDINGS_2, HOME_CONSTRUCTION_HELMET, HOME_TOOL_TROWEL, DRINKS_BOTTLE, SYSTEM_ADD, SYSTEM_COLLAPSE,
        ACCESSORIES_NECKLACE_151, ACCESSORIES_HANDMADE_BAG, ACCESSORIES_EARRINGS, ACCESSORIES_NECKLACE2,
        ACCESSORIES_RIBBON, ACCESSORIES_BAG_CARRY, SHOPPING_BAG_SHOPPING, ACCESSORIES_DIAMOND, ANIMALS_DOG,
        ANIMALS_DOG_FOOD_160, ANIMALS_ELEPHANT, ANIMALS_FOOD_VEGAN, ANIMALS_GORILLA, ANIMALS_INSECT,
        ANIMALS_PARROT, ANIMALS_PETS_PAW, ANIMALS_PETS_TICK, ANIMALS_RAT, CLOTHES_GLOVES, CLOTHES_BATHROOM_170,
        CLOTHES_CAP2, CLOTHES_DRESS, CLOTHES_FOOTWEAR_HEELS, CLOTHES_SNEAKERS, CLOTHES_SOCK, CLOTHES_WINTER, CLOTHES_SHORTS, CLOTHES_SKIRT, CLOTHES_TROUSERS,
        CLOTHES_BIKINI_180, CLOTHES_BRA, CLOTHES_VEST, DECOR_TREE_CHRISTMAS, DECOR_PLANT, DECOR_PLANT2, DECOR_TREE_VALLEY,
        DECOR_WATER_SUN, DECOR_PLANT3, EDUCATION_CHECKLIST, EDUCATION_GRADUATION_190, EDUCATION_LIGHT_BULB, EDUCATION_SCHOOL,
        EDUCATION_SCIENCE, EDUCATION_BRAIN, FAMILY_BABY, FAMILY_CARE, FAMILY_CARE_CLOTHES, FAMILY_CARE_DIAPER, FAMILY_GIRL,
        FAMILY_SWANS_200, FAMILY_HAND_SHAKE, FAMILY_MAN_MULTI, FAMILY_MAN, FAMILY_WOMAN,
        DRINKS_BUBBLE, DRINKS_WINE, FOOD_CHEESE, FOOD_ASIAN, FOOD_GRILL_210, FOOD_STEAK, FOOD_BREAD_SLICE,
        FOOD_CROISSANT, FOOD_CHEF, FOOD_SWEETS_DONUT, FOOD_PRETZEL, FOOD_WRAP, FOOD_APPLE, FOOD_AVOCADO,
        FOOD_BLACKBERRY_220, FOOD_STRAWBERRY, FOOD_ICE_CREAM, FOOD_ROOM_SERVICE, FOOD_FISH, FOOD_SUSHI,
        FOOD_CHILLI, FOOD_CRAB, FOOD_CARROT, DRINKS_SOFT, DRINKS_CHAMPAIGN, DEVICES_CAMERA_230, FUN_SLED,
        FUN_CONCERT_ROCK, FUN_CONCERT_SING, FUN_BALLET, FUN_DESIGN, DEVICES_PODS, FUN_FUNNY_FACE, FUN_FUNNY_MASK,
        FUN_PIANO, FUN_LENS_SHUTTER_240, FUN_MICROPHONE, FUN_MOVIES, FUN_PARTY, FUN_SHOW, FUN_TICKET,
        FUN_VIDEO, FUN_WEDDING, HEALTH_BOWL, HEALTH_CONDOM, HEALTH_COVID19_250, HEALTH_INSURANCE, HEALTH_LAB,
        HEALTH_MASSAGE, HEALTH_HOSPITAL, HEALTH_INSTRUMENT, HEALTH_PILL, HEALTH_SOS, HEALTH_LOTUS, HEALTH_STONE,
        HEALTH_ROBE_260, HEALTH_TOOTH, HEALTH_VACCINE, HOLIDAY_BELLS, HOLIDAY_LIGHTS, HOLIDAY_SOCK, HOLIDAY_GIFT,
        HOLIDAY_STARS, HOME_BRUSH, HOME_GARBAGE, HOME_HAMMER_270, HOME_HARDWARE, HOME_GARAGE, HOME_IRON,
        HOME_SAFETY_FIRE, HOME_LOCK, HOME_TOOLS_HAMMER, HOME_TOOLS_PALETTE, JOBS_ARMY, JOBS_CLOTHES, JOBS_LEGAL_280,
        JOBS_MEETING, JOBS_POLICE, MONEY_ABACUS, MONEY_CALCULATOR, MONEY_BEGGING, MONEY_DEAL, MONEY_CAT, MONEY_BILL, MONEY_BILL2, MONEY_BILLS_290,
        MONEY_SIGN, MONEY_CLOVER, MONEY_COIN, MONEY_CRYPTO, MONEY_WALLET, MONEY_WALLET2, MONEY_PAYPAL, MONEY_PERFORMANCE, MONEY_SAVINGS_BANK,
        MONEY_SAVINGS_DRAWER_300, MONEY_SAVINGS_FLOWER, MONEY_SAVINGS_SEEDLING, MONEY_SAFE, MONEY_VIRTUAL_COIN,
        OFFICE_BOOKS, OFFICE_ATTACHMENT, OFFICE_FILE, OFFICE_DRAWER, OFFICE_FOLDER, OFFICE_BUILDING_310, OFFICE_PENCIL,
        OFFICE_SAFETY_PIN, OFFICE_SEND_EMAIL, OTHER_ALARM, OTHER_CHRISTMAS, OTHER_SLEEP, OTHER_ET, OTHER_FLAG,
        OTHER_LABORATORY_TEST, OTHER_MOBILE_ME_320, OTHER_RADIOACTIVE, OTHER_RAIN, OTHER_RATING, OTHER_RECEIPT,
        OTHER_RECYCLING, OTHER_SKULL, DEVICES_WATCH, CARE_BATHROOM, CARE_BEARD, CARE_CREAM_330, CARE_PERFUME, CARE_EYES, CARE_CHAIR, CARE_CUT, CARE_SCISSORS,
        SPORT_AIRCRAFT, SPORT_AMERICAN_FOOTBALL, SPORT_APPLE_VISION, SPORT_AWARD_TROPHY, SPORT_AWARD_STAR_340, SPORT_BADMINTON,
        SPORT_BOWLING, SPORT_BOXING, SPORT_CABLE_CAR, SPORT_CARD_GAME, SPORT_CHESS_KNIGHT, SPORT_COURT, SPORT_FITNESS_BICYCLE, SPORT_HAND_GRIP,
        SPORT_GREEK_OLIVE_350, SPORT_GREEK_GOD, SPORT_HOCKEY, SPORT_KIMONO, SPORT_PING_PONG, SPORT_MEDAL, SPORT_FLOAT, SPORT_SKATING, SPORT_SKIING,
        SPORT_SKIING_DOWN, SPORT_SOCCER_BALL_360, SPORT_SOCCER_FIELD, SPORT_RAFTING, SPORT_TARGET, SPORT_TENNIS_BALL, SPORT_WHISTLE, SPORT_YOGA,
        TRANSPORT_TRACTOR, TRANSPORT_CHOPPER, TRANSPORT_PLANE, TRANSPORT_BATTERY_370, TRANSPORT_STEERING, TRANSPORT_DRONE, TRANSPORT_STOP,
        TRANSPORT_ROAD, TRANSPORT_SCOOTER, TRANSPORT_SCOOTER_FAST, TRANSPORT_SEA_TRANSPORT, TRANSPORT_SKIING_SNOW, TRANSPORT_SPORTS_CAR, TRANSPORT_TAXI_380,
        TRANSPORT_TRAILER, TRANSPORT_TRUCK_CARGO, TRANSPORT_TRUCK, TRANSPORT_TUK_TUK, TRAVEL_HOTEL, TRAVEL_ANCHOR, TRAVEL_BAGGAGE, TRAVEL_PILLAR,
        /**
         * A new constant added after the last one gets the next free ordinal and leaves every
         * existing mapping untouched. It then needs a matching icon_<ordinal> drawable, or
         * getIconRes falls back to the default icon. The trailing comma with no semicolon is legal
         * because the enum declares no other members.
         */
        TRAVEL_PISA, TRAVEL_PIN_390, TRAVEL_SAILING, TRAVEL_PACKAGE, MONEY_TREASURE, ANIMALS_CAT, SPORT_RIDING, MONEY_HORSESHOE,

    }

}
