/*
 * Registers the /flanrentadmin command tree and carries out each subcommand against two shared
 * static maps: rental shops keyed by name, and pending rent payments keyed by player UUID string.
 * A handler reads its arguments, resolves a server level and checks the shop, claim or player
 * involved. It then changes the shop data and calls saveData, which writes both maps out. Money
 * moves through deductFromPlayerBank, addToPlayerBank and the team-bank helpers, which branch on
 * CurrencyModCompat.getLoadedCurrencyMod and reach each currency mod mostly through reflection.
 * loadData must fill the maps before any command reads them.
 */
package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.PendingPaymentDataManager;
import com.example.flan_rent.data.PlayerDefaultBankManager;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.data.RentalShopDataManager;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.ClaimHelper;
import com.example.flan_rent.util.LightmansCurrencyTeamBankHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and static methods. Both maps are shared by every command handler and by
 * the public accessors near the end. loadData replaces their contents, not the map objects, so any
 * outside reference to rentalShops or pendingPayments keeps seeing current data after a reload.
 */
public class AdminCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Keyed by the exact, case-sensitive name given to create, so 'Shop' and 'shop' can both
     * exist. Every name-based subcommand looks shops up here. Handlers change the RentalShopData
     * values in place, so a change reaches disk only when saveData runs.
     */
    public static final Map<String, RentalShopData> rentalShops = new HashMap<>();
    
    // Pending payments for players who couldn't pay rent, keyed by player UUID string
    public static final Map<String, List<PendingPaymentData.PendingPaymentEntry>> pendingPayments = new HashMap<>();

    /**
     * Builds one literal root whose requires predicate (method_9259 with 2) guards every branch
     * beneath it, so no subcommand needs its own permission check. Each branch ends in an executes
     * call that returns 1 on success and 0 on a failure it has already reported. Arguments
     * declared with StringArgumentType.word() take one unquoted token. In Brigadier that token may
     * hold letters, digits, '_', '-', '.' and '+', so inputs such as 12.34 or 1d5e2g arrive whole,
     * while plot names cannot contain spaces.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The bank target name is the only greedyString argument, so it takes the rest of the line
        // and a team name with spaces reaches executeSetBank intact. The info branch carries
        // executes both on the bare literal and on its name argument, and executeInfo tells the
        // two apart by whether reading the name throws. The currency literal likewise runs
        // executeCurrencyInfo alone and keeps set and reload as children.
        dispatcher.register(class_2170.method_9247("flanrentadmin")
            .requires(cs -> cs.method_9259(2))
            
            // Create a new rental plot at current location
            .then(class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .then(class_2170.method_9244("purchasePrice", StringArgumentType.word())
                        .then(class_2170.method_9244("rentCost", StringArgumentType.word())
                            .executes(AdminCommands::executeCreate)))))
            
            // Remove a rental plot
            .then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .executes(AdminCommands::executeRemove)))
            
            // Set prices for a rental plot
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9247("price")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .then(class_2170.method_9244("purchasePrice", StringArgumentType.word())
                            .then(class_2170.method_9244("rentCost", StringArgumentType.word())
                                .executes(AdminCommands::executeSetPrice)))))
                .then(class_2170.method_9247("bank")
                    .then(class_2170.method_9244("shopName", StringArgumentType.word())
                        .then(class_2170.method_9244("targetType", StringArgumentType.word())
                            .suggests((context, builder) -> {
                                // Suggestions are only hints shown while typing. The argument
                                // itself accepts any single word, so executeSetBank still has to
                                // reject anything other than renter or landlord.
                                builder.suggest("renter");
                                builder.suggest("landlord");
                                return builder.buildFuture();
                            })
                            .then(class_2170.method_9244("targetName", StringArgumentType.greedyString())
                                .executes(AdminCommands::executeSetBank)))))
                .then(class_2170.method_9247("renter")
                    .then(class_2170.method_9244("shopName", StringArgumentType.word())
                        .then(class_2170.method_9244("playerName", StringArgumentType.word())
                            .executes(AdminCommands::executeSetRenter)))))
            
            // Get info about a rental plot (context-based if no name provided)
            .then(class_2170.method_9247("info")
                .executes(AdminCommands::executeInfo)  // Context-based: use current plot
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .executes(AdminCommands::executeInfo)))  // Name-based: look up by name
            
            // List all rental plots
            .then(class_2170.method_9247("list")
                .executes(AdminCommands::executeList))
            
            // Teleport to a rental shop
            .then(class_2170.method_9247("tp")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .executes(AdminCommands::executeTeleportToShop)))
            
            // Mark a plot as admin-claimed
            .then(class_2170.method_9247("claimasadmin")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .executes(AdminCommands::executeClaimAsAdmin)))
            
            // Debug commands for testing
            .then(class_2170.method_9247("debug")
                .then(class_2170.method_9247("bank")
                    .then(class_2170.method_9244("player", StringArgumentType.word())
                        .executes(AdminCommands::executeDebugBank)))
                .then(class_2170.method_9247("charge")
                    .then(class_2170.method_9244("plot", StringArgumentType.word())
                        .executes(AdminCommands::executeDebugCharge))))
            
            // Check pending payments for a player
            .then(class_2170.method_9247("checkpayments")
                .then(class_2170.method_9244("player", StringArgumentType.word())
                    .executes(AdminCommands::executeCheckPayments)))
            
            // Currency system management
            .then(class_2170.method_9247("currency")
                .executes(AdminCommands::executeCurrencyInfo)  // Show current currency system
                .then(class_2170.method_9247("set")
                    .then(class_2170.method_9244("system", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // As with the bank suggestions, these are typing hints only.
                            // executeSetCurrency checks the text through
                            // Config.CurrencyPreference.fromString and refuses names it does not
                            // know.
                            builder.suggest("numismatics");
                            builder.suggest("lightmanscurrency");
                            builder.suggest("cobbledollars");
                            builder.suggest("impactor");
                            builder.suggest("auto");
                            return builder.buildFuture();
                        })
                        .executes(AdminCommands::executeSetCurrency)))
                .then(class_2170.method_9247("reload")
                    .executes(AdminCommands::executeReloadCurrency)))
            
            // BlueMap integration management
            .then(class_2170.method_9247("bluemap")
                .then(class_2170.method_9247("toggle")
                    .executes(AdminCommands::executeBlueMapToggle))
                .then(class_2170.method_9247("reload")
                    .executes(AdminCommands::executeBlueMapReload))
                .then(class_2170.method_9247("check")
                    .executes(AdminCommands::executeBlueMapCheck)))
        );
    }

    // Loads rental shops and pending payments
    public static void loadData(class_3218 serverLevel) {
        // Clearing first means a shop or payment that is no longer on disk does not survive a
        // reload in memory. The map objects themselves are kept, so holders of rentalShops or
        // pendingPayments see the new data.
        rentalShops.clear();
        rentalShops.putAll(RentalShopDataManager.loadShops());
        
        // Pending payments are read through the level passed in, while shops come from
        // RentalShopDataManager without it. Both maps are fully replaced on every call.
        pendingPayments.clear();
        pendingPayments.putAll(PendingPaymentDataManager.loadPendingPayments(serverLevel));
    }

    // Saves copies of rental shops and pending payments
    public static void saveData(class_3218 serverLevel) {
        // Each manager receives a shallow copy of its map, so later puts or removes on the live
        // maps do not alter what was handed over. The RentalShopData objects and payment lists
        // inside are still the same objects. Every handler that changes a shop calls this and
        // writes both maps in full each time.
        RentalShopDataManager.saveShops(new HashMap<>(rentalShops), serverLevel);
        PendingPaymentDataManager.savePendingPayments(new HashMap<>(pendingPayments), serverLevel);
    }
    
    // Parse currency input based on currency mod
    // Without a currency type, input is parsed as a plain number (or Impactor money)
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // The check runs before trimming, so text made only of spaces gets past it and is then
        // refused by whichever parse follows.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }
        
        // Lower-casing makes coin letters case-insensitive, so '5D' parses like '5d'.
        input = input.trim().toLowerCase();
        
        // If no currency type specified, parse as plain integer
        if (currencyType == null) {
            // A null currencyType means the caller did not find Lightman's Currency loaded. The
            // mod is read again here only to choose between Impactor's decimal format and a plain
            // long.
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                try {
                    // Impactor amounts are typed in dollars and stored in cents. Example: '12.34'
                    // has scale 2 and moves to 1234, and '500' has scale 0 and becomes 50000.
                    // '12.345' has scale 3 and is refused rather than rounded, and '-5' is refused
                    // as negative.
                    BigDecimal decimalAmount = new BigDecimal(input);
                    if (decimalAmount.signum() < 0) {
                        throw new NumberFormatException("Currency amount cannot be negative");
                    }
                    if (decimalAmount.scale() > 2) {
                        throw new NumberFormatException("Impactor prices support at most 2 decimal places (e.g., '12.34')");
                    }
                    // With the scale already at most 2, moving the point two places leaves no
                    // fraction. longValueExact throws ArithmeticException for a value beyond the
                    // long range, and the generic catch below turns that into the Impactor format
                    // message.
                    return decimalAmount.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
                } catch (NumberFormatException e) {
                    // Rethrown unchanged so the negative-amount and decimal-places messages reach
                    // the admin instead of being replaced by the generic format hint.
                    throw e;
                } catch (Exception e) {
                    throw new NumberFormatException("Use money format for Impactor (e.g., '500' or '12.34')");
                }
            }

            // Any other mod, or none, takes whole numbers only: '500' is stored as 500 base units,
            // while '12.34' or '5d' fail with the plain-numbers hint.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Use plain numbers only (e.g., '500')");
            }
        }
        
        // Lightman's Currency format validation - require denomination suffix
        if ("coins".equalsIgnoreCase(currencyType)) {
            // The only coin-specific format check: a single character cannot hold both a number
            // and a coin letter. Longer input goes on to the shared suffix parser below, which any
            // non-null currencyType reaches.
            if (input.length() < 2) {
                throw new NumberFormatException(
                    "For Lightman's Currency, use denomination format like '5d' (5 diamond coins), " +
                    "'1g' (1 gold coin), or combine them like '1d5e2g' (1 diamond + 5 emerald + 2 gold). " +
                    "Valid: c, i, g, e, d, n");
            }
        }
        
        // Unified parser for amounts with coin suffixes:
        // 1n = 1 netherite coin (100000 copper)
        // 1d = 1 diamond coin (10000 copper)
        // 1e = 1 emerald coin (1000 copper)
        // 1g = 1 gold coin (100 copper)
        // 1i = 1 iron coin (10 copper)
        // 1c = 1 copper coin (1 copper)
        // Example: '1d5e2g'
        long totalValue = 0;
        // i walks the lowercased input once, and each pass of the loop consumes one run of digits
        // followed by exactly one coin letter. Trace for '1d5e2g': 1 times 10000, then 5 times
        // 1000, then 2 times 100, for a total of 15200 copper. '5' alone fails for a missing
        // letter, 'd5' for a missing number, and '5x' for an unknown letter.
        int i = 0;
        
        while (i < input.length()) {
            // Parse number (digits)
            int numberStart = i;
            while (i < input.length() && Character.isDigit(input.charAt(i))) {
                i++;
            }
            
            // Reached when a letter stands where digits should, as in 'd5' or the second 'd' of
            // '1dd'. The reported position is the zero-based index i.
            if (i == numberStart) {
                throw new NumberFormatException(
                    "Expected number before coin type at position " + i + " in '" + input + "'");
            }
            
            // Digits at the very end, as in '15' or '1d5', leave no coin letter to price them.
            if (i >= input.length()) {
                throw new NumberFormatException(
                    "Expected coin type (c, i, g, e, d, or n) after number in '" + input + "'");
            }
            
            String numberPart = input.substring(numberStart, i);
            long amount;
            try {
                // The run holds nothing but digits, so only a run too long for a long reaches the
                // catch here.
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException(
                    "Invalid number in currency value: " + numberPart);
            }
            
            if (amount < 0) {
                throw new NumberFormatException(
                    "Currency amount cannot be negative");
            }
            
            // Only the single character right after the digits is read as the coin letter. Letters
            // are never combined, so '1dd' fails on its second 'd' for lacking a number.
            char coinType = input.charAt(i);
            i++;
            
            long coinValue;
            switch (coinType) {
                case 'd':
                    coinValue = 10000L;  // Diamond coin
                    break;
                case 'n':
                    coinValue = 100000L; // Netherite coin
                    break;
                case 'e':
                    coinValue = 1000L;   // Emerald coin
                    break;
                case 'g':
                    coinValue = 100L;    // Gold coin
                    break;
                case 'i':
                    coinValue = 10L;     // Iron coin
                    break;
                case 'c':
                    coinValue = 1L;      // Copper coin
                    break;
                default:
                    throw new NumberFormatException(
                        "Unknown coin type '" + coinType + "'. Use: c, i, g, e, d, or n");
            }
            
            // Letters may repeat and appear in any order, and every term is added: '2g3g' gives
            // 200 + 300 = 500, the same as '5g'.
            totalValue += amount * coinValue;
        }
        
        return totalValue;
    }

    // Executes the creation of a new rental plot
    private static int executeCreate(CommandContext<class_2168> context) {
        // Checks run in a fixed order: a player source, a server level, both prices, a claim under
        // the player, a free name, and no shop already in that claim. Nothing is stored until all
        // of them pass, so a failed check leaves both maps and the saved files as they were.
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");
        
        // A source whose method_44023 result is not a class_3222 stops here, before any argument
        // is parsed into a price.
        if (!(context.getSource().method_44023() instanceof class_3222)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be run by a player!"));
            return 0;
        }
        
        class_3222 player = context.getSource().method_44023();
        
        // Get the player's current block position
        class_2338 pos = player.method_24515();
        
        // Get server level
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        // The level must be a class_3218 because both the claim lookup and saveData go through it.
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        // Determine coin type if Lightman's Currency is loaded
        String currencyType = null;
        // currencyType picks the parser path and coinType is stored on the shop. Both stay null
        // unless Lightman's Currency is the loaded mod, which makes getCurrencyType treat the shop
        // as belonging to whatever mod is loaded later.
        String coinType = null;
        
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
            // Default to gold coins for shop configuration
            coinType = "lightmanscurrency:gold_coin";
        }
        
        // Parse the currency values using the appropriate format
        long purchasePrice;
        long rentCost;
        try {
            // Both prices follow the same format rules. If either fails, neither is used and the
            // exception's message is shown after 'Invalid price format'.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }
        
        // Check if the player is in a Flan claim/plot at the moment
        // The claim found is whichever claim or subclaim contains the player's block. That claim,
        // not its parent, is what other shops are compared against.
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        
        // A shop can only be made inside an existing claim. The stored position is the player's
        // block, which later lookups map back to the claim or subclaim.
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command must be used in an existing Flan plot!"));
            return 0;
        }
        
        // Check if the plot name already exists
        if (rentalShops.containsKey(shopName)) {
            // Names are compared exactly, so this refuses only an identical key.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }
        
        // Check if this Flan plot already has a rental plot
        for (RentalShopData shop : rentalShops.values()) {
            // Each existing shop's position is mapped back to its claim and compared with the
            // current one, which costs one claim lookup per stored shop. A shop whose claim no
            // longer resolves yields null here and never blocks creation.
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create the new shop with the provided data
        RentalShopData shop;
        // Only shops created under Lightman's Currency carry a coin type. getCurrencyType later
        // treats a null coin type as the loaded mod's currency.
        if (coinType != null) {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }

        // Prices entered under Impactor are already stored in cents
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            shop.impactorCentsMigrated = true;
        }
        
        // Store the dimension
        shop.dimension = serverLevel.method_27983().method_29177().toString();
        
        // The shop goes into the map before the save so saveData writes it. The BlueMap marker is
        // added only after the save has run.
        rentalShops.put(shopName, shop);
        saveData(serverLevel);

        // Add marker to BlueMap if available
        BlueMapEventListener.onShopCreated(shop, serverLevel);
        
        // The lambdas capture shopName, pos and the prices, which is why those locals must stay
        // effectively final. formatShopPriceDisplay renders each price for the loaded mod: under
        // Impactor a stored 15200 reads $152.00.
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSuccessfully created rental plot '" + shopName + "'"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Location: §f" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);
        
        // Show currency info
        String currencyDisplay = currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY ? "Coins (auto-detected)" : 
                                 currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS ? "Spurs (auto-detected)" : 
                                 currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS ? "CobbleDollars (auto-detected)" :
                                 currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR ? "Impactor Dollars (auto-detected)" : "Unknown";
        // CobbleDollars gets no currency line. Every other case prints one, including an
        // unrecognised mod shown as Unknown.
        if (currencyMod != CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Currency: §f" + currencyDisplay), false);
        }

        return 1;
    }

    // Executes the removal of a rental plot
    private static int executeRemove(CommandContext<class_2168> context) {
        // Removal drops the shop from the map, its BlueMap marker and the saved files. The claim
        // and any renter's place in it are not touched here.
        String shopName = StringArgumentType.getString(context, "name");
        
        // Check if the shop name exists
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }
        
        // Get level
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        // Get the shop before removing
        RentalShopData shop = rentalShops.get(shopName);
        
        // Remove the shop
        rentalShops.remove(shopName);
        
        // Delete marker from BlueMap if available
        if (shop != null) {
            // The shop object was read before removal, so the listener still has its position and
            // name to find the marker.
            BlueMapEventListener.onShopDeleted(shop, serverLevel);
        }
        
        // Save the data
        saveData(serverLevel);
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSuccessfully removed rental plot '" + shopName + "'"), false);
        return 1;
    }

    // Executes setting prices for a rental plot
    private static int executeSetPrice(CommandContext<class_2168> context) {
        // Prices are parsed with the rules of the mod loaded now, not those in force when the shop
        // was made. The coin type stored on the shop is left as it is.
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");
        
        // Check if the shop name exists
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }
        
        RentalShopData shop = rentalShops.get(shopName);
        
        // Determine currency type if Lightman's Currency is loaded
        String currencyType = null;
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
        }
        
        // Parse the currency values
        long purchasePrice;
        long rentCost;
        try {
            // Both strings are parsed before either field is assigned, so a bad rent value cannot
            // leave a shop with only its purchase price changed.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }
        
        // Update the shop prices
        shop.purchasePrice = purchasePrice;
        shop.rentCost = rentCost;

        // Prices entered under Impactor are already stored in cents
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            shop.impactorCentsMigrated = true;
        }
        
        // Save the data
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        // Without a server level the new prices live only in memory and the success message is
        // still sent. They reach disk with the next saveData call from any handler, since that
        // writes the whole map.
        if (serverLevel != null) {
            saveData(serverLevel);
        }
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSuccessfully updated prices for plot '" + shopName + "'"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);
        return 1;
    }

    // Executes displaying information about a rental plot
    // If name argument is provided, look up by name. Otherwise, use the Flan plot the player is standing in.
    private static int executeInfo(CommandContext<class_2168> context) {
        // Get server level
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        RentalShopData shop = null;
        String shopName = null;
        
        // Try to get the optional "name" argument
        try {
            // Brigadier throws IllegalArgumentException when the context holds no 'name' argument,
            // which is how the bare 'info' form is recognised.
            shopName = StringArgumentType.getString(context, "name");
        } catch (IllegalArgumentException e) {
            // No name argument provided, try context-based lookup
            shopName = null;
        }
        
        // With no name, the lookup uses the caller's position and so needs a class_3222 source.
        // The name form works from any source.
        if (shopName == null) {
            // Context-based: get shop from the Flan plot the player is standing in
            if (!(context.getSource().method_44023() instanceof class_3222)) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No plot name provided and command must be run by a player!"));
                return 0;
            }
            
            class_3222 player = context.getSource().method_44023();
            class_2338 playerPos = player.method_24515();
            
            // Check if the player is in a Flan claim
            Claim playerClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
            
            // Matching uses the same claim-or-subclaim lookup as executeCreate, so standing in a
            // subclaim finds only a shop whose own position is in that same subclaim.
            if (playerClaim == null) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] You are not in a Flan plot!"));
                return 0;
            }
            
            // Look for a rental shop in this Flan plot
            for (RentalShopData s : rentalShops.values()) {
                // The first shop in map order whose claim matches is taken. executeCreate refuses
                // a second shop in one claim, so normally at most one can match.
                Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
                if (shopClaim != null && shopClaim.equals(playerClaim)) {
                    shop = s;
                    break;
                }
            }
            
            if (shop == null) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No rental plot in this Flan location!"));
                return 0;
            }
        } else {
            // Name-based: look up the plot by name
            if (!rentalShops.containsKey(shopName)) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
                return 0;
            }
            shop = rentalShops.get(shopName);
        }
        
        // Get the Flan claim owner name
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
        String plotOwnerName;
        // The claim is looked up again from the shop's stored position for both paths. A null
        // owner UUID is shown as an admin claim, a missing claim as Unknown, and any other owner
        // as the raw UUID text.
        if (claim != null) {
            UUID claimOwner = claim.getOwner();
            plotOwnerName = claimOwner != null ? claimOwner.toString() : "Admin Claim";
        } else {
            plotOwnerName = "Unknown";
        }
        
        // Get formatted date
        String formattedDate = shop.getFormattedCreatedDate();
        
        // Display the information
        RentalShopData finalShop = shop;
        // finalShop exists because shop was reassigned above, and the message lambdas may only
        // capture effectively final locals.
        String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        String claimType = ClaimHelper.isInSubclaim(serverLevel, finalShop.getPosition()) ? "§bSubclaim" : "§dMain Claim";
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Rental Plot Info ---"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Name: §f" + finalShop.name), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Type: " + shopType), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Claim Type: " + claimType), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Owner: §f" + plotOwnerName), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Created: §f" + formattedDate), false);
        
        // Display bank account information
        MinecraftServer server = context.getSource().method_9211();
        // server is passed to formatBankAccountDisplay, which turns a landlord UUID into an online
        // player's name when that player is connected.
        context.getSource().method_9226(() -> class_2561.method_43470("§6--- Bank Accounts ---"), false);
        
        // Show landlord's bank account
        context.getSource().method_9226(() -> class_2561.method_43470("§7Landlord's Bank: " + formatBankAccountDisplay(finalShop, server)), false);
        
        // Show renter's bank account if they exist
        if (finalShop.renterName != null) {
            // The renter line shows the stored renter name. It does not reflect a team set as the
            // renter's payment source through the bank subcommand.
            context.getSource().method_9226(() -> class_2561.method_43470("§7Renter's Bank: §a[Player] " + finalShop.renterName), false);
        }
        
        // Display rent payment information if plot is rented
        if (finalShop.renterName != null) {
            // Rent details appear only for a rented shop. The dates, due amount and missed count
            // all come from the shop's own fields and getters.
            context.getSource().method_9226(() -> class_2561.method_43470("§6--- Rent Payment Info ---"), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);
            
            // Show if renter is behind on payments
            if (finalShop.isBehindOnPayments()) {
                context.getSource().method_9226(() -> class_2561.method_43470("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().method_9226(() -> class_2561.method_43470("§a§lBehind on Payments: No"), false);
            }
        }

        return 1;
    }

    // Executes listing all rental plots
    private static int executeList(CommandContext<class_2168> context) {
        // An empty map still counts as success, so the command returns 1 along with the notice.
        if (rentalShops.isEmpty()) {
            context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] No rental plots exist on this server."), false);
            return 1;
        }
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Rental Plots ---"), false);
        
        // Shops appear in HashMap iteration order, which is not sorted by name or creation time.
        for (RentalShopData shop : rentalShops.values()) {
            class_2338 pos = shop.getPosition();
            
            // Create clickable text to teleport to this shop
            class_2561 shopComponent = 
                class_2561.method_43470("§7  • " + shop.name + " §7at (" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + ")")
                    .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/flanrentadmin tp " + shop.name))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§eClick to teleport to " + shop.name + "\n§7Dimension: §f" + (shop.dimension != null ? shop.dimension : "minecraft:overworld")))));
            
            // Each shop is sent as its own message. Its click action runs '/flanrentadmin tp
            // <name>' for that shop, and its hover text shows the stored dimension, or
            // minecraft:overworld when none was saved.
            context.getSource().method_9226(() -> shopComponent, false);
        }

        return 1;
    }

    // Executes teleporting to a rental shop
    private static int executeTeleportToShop(CommandContext<class_2168> context) {
        // Any exception from method_9207 is treated as a source that is not a player and gets the
        // player-only reply.
        class_3222 player;
        try {
            player = context.getSource().method_9207();
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used by a player."));
            return 0;
        }

        String shopName = StringArgumentType.getString(context, "name");
        RentalShopData shop = rentalShops.get(shopName);
        
        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No rental plot found with the name '" + shopName + "'."));
            return 0;
        }

        // Shops saved without a dimension are taken to be in minecraft:overworld, the same default
        // executeList shows.
        String dimensionId = shop.dimension != null ? shop.dimension : "minecraft:overworld";
        class_5321<class_1937> levelKey;
        try {
            // A malformed stored identifier makes building the key throw, and that is reported
            // instead of teleporting.
            levelKey = class_5321.method_29179(class_7924.field_41223,
                    class_2960.method_60654(dimensionId));
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Invalid dimension stored for plot '" + shopName + "': " + dimensionId));
            return 0;
        }

        // The key can be well formed yet name a level this server does not have, in which case
        // method_3847 gives null.
        class_3218 targetLevel = context.getSource().method_9211().method_3847(levelKey);
        if (targetLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Target dimension is not available: " + dimensionId));
            return 0;
        }

        class_2338 pos = shop.getPosition();
        // The player lands at the horizontal centre of the stored block at its y and keeps their
        // current method_36454 and method_36455 values. A shop at 10, 64, -3 puts them at 10.5,
        // 64, -2.5.
        player.method_14251(targetLevel, pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, player.method_36454(), player.method_36455());
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] Teleported to '" + shop.name + "' in " + dimensionId), false);
        return 1;
    }

    // Executes displaying bank account debug information
    private static int executeDebugBank(CommandContext<class_2168> context) {
        // The input is tried in order as a Lightman's Currency team name, an online player name, a
        // UUID string and a name in the profile cache. The first hit decides, so under Lightman's
        // Currency a team that shares a player's name shadows that player.
        String input = StringArgumentType.getString(context, "player");
        
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        MinecraftServer server = serverLevel.method_8503();
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // Try to find on Lightman's Currency team bank first
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            long teamID = LightmansCurrencyTeamBankHelper.findTeamByName(input);
            // findTeamByName signals no match with a negative ID, which falls through to the
            // player lookups below.
            if (teamID >= 0) {
                return showTeamBankDebugInfo(context, input, teamID, currencyMod);
            }
        }
        
        // Try to find as player
        UUID playerUUID;
        String displayName;
        
        // Online players are matched by name through method_14566 first, so their UUID and display
        // name come from the live player.
        class_3222 onlinePlayer = server.method_3760().method_14566(input);
        if (onlinePlayer != null) {
            playerUUID = onlinePlayer.method_5667();
            displayName = onlinePlayer.method_5477().getString();
        } else {
            try {
                // A well-formed UUID is accepted even for someone who never joined, and the UUID
                // text itself becomes the display name.
                playerUUID = UUID.fromString(input);
                displayName = input;
            } catch (IllegalArgumentException e) {
                // Try name lookup via the profile cache
                try {
                    // A null cache, an empty lookup and any exception during the lookup all give
                    // the same not-found reply.
                    class_3312 profileCache = server.method_3793();
                    if (profileCache == null) {
                        context.getSource().method_9213(class_2561.method_43470("\u00a7c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    Optional<GameProfile> optional = profileCache.method_14515(input);
                    if (!optional.isPresent()) {
                        context.getSource().method_9213(class_2561.method_43470("\u00a7c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    playerUUID = optional.get().getId();
                    displayName = optional.get().getName();
                } catch (Exception ex) {
                    context.getSource().method_9213(class_2561.method_43470("\u00a7c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                    return 0;
                }
            }
        }
        
        return showPlayerBankDebugInfo(context, displayName, playerUUID, currencyMod);
    }
    
    /**
     * Each supported mod prints a header block and the player's balance, and no account is
     * changed. Lightman's Currency also lists the coin balance of every team. Any exception prints
     * its message and returns 0, as does having no recognised mod.
     */
    private static int showPlayerBankDebugInfo(CommandContext<class_2168> context, String displayName, UUID playerUUID, CurrencyModCompat.CurrencyMod currencyMod) {
        try {
            String currencyName = "Unknown";
            String balance = "0";

            final String finalPlayerUuidStr = playerUUID.toString();

            // Get balance based on currency system
            if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                currencyName = "Lightman's Currency";
                // Only coin values are summed, emerald-named values are left out, and the total is
                // formatted through CoinValue.
                String coinBalance = getLightmansCurrencyBalance(playerUUID, "coins");
                final String finalCurrencyName = currencyName;
                context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Player: §f" + displayName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7§6--- Player Bank ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Coin Balance: §e" + coinBalance), false);

                // Try to show team banks
                context.getSource().method_9226(() -> class_2561.method_43470("§7§6--- Team Banks ---"), false);
                // Each team name is turned back into an ID with findTeamByName before its balance
                // is read.
                List<String> teamNames = LightmansCurrencyTeamBankHelper.getAllTeamNames();
                if (teamNames.isEmpty()) {
                    context.getSource().method_9226(() -> class_2561.method_43470("§7No teams available"), false);
                } else {
                    for (String teamName : teamNames) {
                        long teamID = LightmansCurrencyTeamBankHelper.findTeamByName(teamName);
                        String teamBalance = getLightmansCurrencyTeamBankBalance(teamID, "coins");
                        context.getSource().method_9226(() -> class_2561.method_43470("§7" + teamName + ": §e" + teamBalance), false);
                    }
                }
                return 1;
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
                currencyName = "Create Numismatics";
                // Numismatics balances are whole spurs and are shown as stored.
                long balanceLong = getNumismaticsBalance(context.getSource().method_9211(), playerUUID);
                balance = balanceLong + " Spurs";
                final String finalCurrencyName = currencyName;
                final String finalBalanceDisplay = balance;
                context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Player: §f" + displayName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Bank Balance: §e" + finalBalanceDisplay), false);
                return 1;
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                currencyName = "CobbleDollars";
                long balanceLong = getCobbleDollarsBalance(context.getSource().method_9211(), playerUUID);
                balance = balanceLong + " CobbleDollars";
                final String finalCurrencyName = currencyName;
                final String finalBalanceDisplay = balance;
                context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Player: §f" + displayName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Bank Balance: §e" + finalBalanceDisplay), false);
                return 1;
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                currencyName = "Impactor";
                // Impactor balances arrive in cents and are shown as dollars, so 1234 reads
                // $12.34.
                long balanceLong = getImpactorBalance(playerUUID);
                balance = formatImpactorMoney(balanceLong);
                final String finalCurrencyName = currencyName;
                final String finalBalanceDisplay = balance;
                context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Player: §f" + displayName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Bank Balance: §e" + finalBalanceDisplay), false);
                return 1;
            } else {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No currency mod is loaded!"));
                return 0;
            }

        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Error accessing bank data: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A private helper reached only from executeDebugBank with a non-negative team ID. Any mod
     * other than Lightman's Currency gets the reply that team banks need it.
     */
    private static int showTeamBankDebugInfo(CommandContext<class_2168> context, String teamName, long teamID, CurrencyModCompat.CurrencyMod currencyMod) {
        try {
            if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                String teamBalance = getLightmansCurrencyTeamBankBalance(teamID, "coins");
                context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Currency System: §fLightman's Currency"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Type: §fTeam Bank"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Team Name: §f" + teamName), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Team ID: §f" + teamID), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7§6--- Balance ---"), false);
                context.getSource().method_9226(() -> class_2561.method_43470("§7Coin Balance: §e" + teamBalance), false);
            } else {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Team banks are only available with Lightman's Currency!"));
                return 0;
            }
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Error accessing team bank data: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    
    // Helper method to get Lightman's Currency bank balance
    private static String getLightmansCurrencyBalance(UUID playerUUID, String balanceType) {
        // Returns the player's balance as display text: "emeralds" raw, "coins" formatted.
        long totalBalance = getLightmansCurrencyCoreBalance(playerUUID, balanceType);
        if ("emeralds".equalsIgnoreCase(balanceType)) {
            return String.valueOf(totalBalance);
        } else if ("coins".equalsIgnoreCase(balanceType)) {
            // Format using CoinValue for display
            String formattedBalance = formatLightmansCurrencyBalance(Thread.currentThread().getContextClassLoader(), totalBalance);
            // Every coin lookup is logged at info level along with the formatted result.
            LOGGER.info("Retrieved Lightman's Currency coin balance for UUID " + playerUUID + ": " + formattedBalance);
            return formattedBalance;
        }
        return "0";
    }

    // Reads a player's Lightman's Currency balance through reflection, in core units. A missing
    // bank, a missing money view or any failure gives 0.
    public static long getLightmansCurrencyCoreBalance(UUID playerUUID, String balanceType) {
        try {
            // Classes are loaded by name through the thread's context loader, so this code does
            // not link against Lightman's Currency. When that mod is absent, loading fails at run
            // time and the outer catch returns 0.
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            // Get the player's bank account
            Class<?> playerReferenceClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerReferenceClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);
            
            // PlayerBankReference.of gives a reference and get resolves it to the account, which
            // is null for a player without one.
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);
            if (bankAccount == null) {
                return 0;
            }
            
            // Get stored money view once - this contains all currency types
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                return 0;
            }
            
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);
            if (valuesListObj == null) {
                return 0;
            }
            
            long totalBalance = 0;
            List<?> valuesList = (List<?>) valuesListObj;
            
            // "emeralds" sums emerald-named values, "coins" all other values. Any other type
            // returns 0.
            if ("emeralds".equalsIgnoreCase(balanceType)) {
                // Sum only emerald currency values
                for (Object moneyValueObj : valuesList) {
                    // A failure on one entry is logged at debug level and skipped, so the
                    // remaining entries are still summed. Example: two entries worth 1500 and 300,
                    // where only the second name contains 'emerald', give 300 for emeralds and
                    // 1500 for coins.
                    try {
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);
                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                            Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                            // Values whose getCoreValue result is not a Long are ignored rather
                            // than converted.
                            if (coreValue instanceof Long) {
                                totalBalance += (Long) coreValue;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error getting emerald value: " + e.getMessage());
                    }
                }
            } else if ("coins".equalsIgnoreCase(balanceType)) {
                // Sum only non-emerald currency values (coins)
                for (Object moneyValueObj : valuesList) {
                    try {
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);
                        // A null name counts as a coin, so between them the two branches place
                        // each entry in exactly one total.
                        if (uniqueName == null || !uniqueName.toLowerCase().contains("emerald")) {
                            Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                            Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                            if (coreValue instanceof Long) {
                                totalBalance += (Long) coreValue;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error getting coin value: " + e.getMessage());
                    }
                }
            }
            return totalBalance;
        } catch (Exception e) {
            LOGGER.error("Failed to get Lightman's Currency balance for " + playerUUID + ": " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Format Lightman's Currency balance to readable string using CoinValue.
     */
    private static String formatLightmansCurrencyBalance(ClassLoader contextLoader, long rawBalance) {
        // Zero and negative totals print '0' without touching CoinValue. A positive total goes
        // through CoinValue.fromNumber on the 'main' chain and its getString. A null or blank
        // result, or any reflection failure, falls back to the raw number as digits.
        if (rawBalance <= 0) {
            return "0";
        }
        try {
            Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
            Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
            Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", rawBalance);
            if (formattedMoneyValue != null) {
                Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                if (stringResult != null && !stringResult.toString().isEmpty()) {
                    return stringResult.toString();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not format balance using CoinValue: " + e.getMessage());
        }
        return rawBalance > 0 ? String.valueOf(rawBalance) : "0";
    }
    
    // Helper method to get Lightman's Currency team bank balance
    private static String getLightmansCurrencyTeamBankBalance(long teamID, String balanceType) {
        // Repeats the coin branch of getLightmansCurrencyCoreBalance for a team account found
        // through TeamBankReference.of, but returns display text directly. It handles only
        // 'coins', and every other type and every failure give '0'.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            // Get the team's bank account
            Class<?> teamReferenceClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            Method teamOfMethod = teamReferenceClass.getMethod("of", long.class);
            Object teamRef = teamOfMethod.invoke(null, teamID);
            
            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);
            if (bankAccount == null) {
                return "0";
            }
            
            // Get stored money view once - this contains all currency types
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                return "0";
            }
            
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);
            if (valuesListObj == null) {
                return "0";
            }
            
            long totalBalance = 0;
            List<?> valuesList = (List<?>) valuesListObj;
            
            if ("coins".equalsIgnoreCase(balanceType)) {
                // Sum only non-emerald currency values (coins)
                for (Object moneyValueObj : valuesList) {
                    try {
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);
                        if (uniqueName == null || !uniqueName.toLowerCase().contains("emerald")) {
                            Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                            Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                            if (coreValue instanceof Long) {
                                totalBalance += (Long) coreValue;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error getting coin value: " + e.getMessage());
                    }
                }
                // Format using CoinValue for display
                return formatLightmansCurrencyBalance(contextLoader, totalBalance);
            }
            return "0";
        } catch (Exception e) {
            LOGGER.error("Failed to get Lightman's Currency team bank balance for team " + teamID + ": " + e.getClass().getName() + " - " + e.getMessage());
            return "0";
        }
    }
    
    private static long getNumismaticsBalance(MinecraftServer server, UUID playerUUID) {
        try {
            // Class.forName uses this class's own loader, not the thread context loader used for
            // Lightman's Currency. A missing mod ends in ClassNotFoundException, which is logged
            // and returned as 0.
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);
            
            if (bankSavedDataInstance == null) {
                return 0;
            }
            
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            // The accounts map is keyed by player UUID. A player without an entry reads as 0, the
            // same as an empty account.
            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return 0;
            }
            
            Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            // The mod's balance is read as an Integer and widened to long, and a null result reads
            // as 0.
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);
            return balance != null ? balance.longValue() : 0;
        } catch (ClassNotFoundException e) {
            LOGGER.error("Numismatics class not found: " + e.getMessage());
            return 0;
        } catch (NoSuchMethodException e) {
            LOGGER.error("Numismatics method not found: " + e.getMessage());
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error accessing Numismatics bank data: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }
    
    // Helper method to get player UUID from name (works with offline players)
    // Searches player data files in the world's folder
    private static UUID getPlayerUUIDFromName(MinecraftServer server, String playerName) {
        // Scans the world's playerdata files and returns the UUID of the first file whose stored
        // Name or name equals playerName ignoring case. It then tries the advancements folder, and
        // returns null when nothing matches or the scan fails. Every file is read from disk on
        // each call. A directory stream gives no fixed order, so if two files hold the same name
        // either UUID may come back.
        try {
            // Try to get the UUID from playerdata folder - scan ALL files
            Path worldPath = server.method_27050(class_5218.field_24188);
            // playerdata, and later advancements, are resolved under the path method_27050 gives
            // for class_5218.field_24188.
            Path playerDataPath = worldPath.resolve("playerdata");
            
            LOGGER.info("[Flan Rent] Looking for player '" + playerName + "' in: " + playerDataPath);
            
            if (Files.exists(playerDataPath)) {
                LOGGER.info("[Flan Rent] Playerdata directory exists");
                try {
                    // Collect ALL files first
                    List<Path> allFiles = new ArrayList<>();
                    // Entries are collected into a list first, so the directory stream is closed
                    // before any file is parsed.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(playerDataPath)) {
                        for (Path file : stream) {
                            allFiles.add(file);
                        }
                    }
                    
                    LOGGER.info("[Flan Rent] Total files in playerdata: " + allFiles.size());
                    
                    for (Path file : allFiles) {
                        String fileName = file.getFileName().toString();
                        LOGGER.info("[Flan Rent] Found file: " + fileName);
                        
                        // Only names ending in .dat are parsed. uuid.dat_old backups fail this
                        // test and are read only as the fallback below, and a .dat file whose stem
                        // is not a UUID is skipped with a debug log.
                        if (fileName.endsWith(".dat")) {
                            String uuidStr = fileName.replace(".dat", "");
                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                LOGGER.info("[Flan Rent] Processing UUID: " + uuid);
                                
                                // Try to read NBT data with fallback to backup
                                class_2487 tag = null;
                                
                                try {
                                    // A failed read of the main file falls back to uuid.dat_old
                                    // when that exists. If both fail, tag stays null and the file
                                    // is passed over.
                                    tag = class_2507.method_10633(file);
                                    LOGGER.debug("[Flan Rent] Successfully read main .dat file for " + uuidStr);
                                } catch (Exception e) {
                                    LOGGER.warn("[Flan Rent] Failed to read main .dat file (" + e.getClass().getSimpleName() + "), trying .dat_old backup");
                                    
                                    // Try to read from .dat_old backup
                                    Path oldFile = playerDataPath.resolve(uuidStr + ".dat_old");
                                    if (Files.exists(oldFile)) {
                                        try {
                                            tag = class_2507.method_10633(oldFile);
                                            LOGGER.info("[Flan Rent] Successfully read backup .dat_old file for " + uuidStr);
                                        } catch (Exception backupEx) {
                                            LOGGER.error("[Flan Rent] Also failed to read .dat_old backup for " + uuidStr + ": " + backupEx.getClass().getSimpleName());
                                        }
                                    }
                                }
                                
                                if (tag != null) {
                                    // Log the NBT structure
                                    LOGGER.info("[Flan Rent] NBT root keys for " + uuidStr + ": " + tag.method_10541());
                                    
                                    // Try different field names that might contain the player name
                                    String storedName = null;
                                    // 'Name' at the root is preferred over 'name'. A tag with
                                    // neither has only its keys logged and cannot match.
                                    if (tag.method_10545("Name")) {
                                        storedName = tag.method_10558("Name");
                                        LOGGER.info("[Flan Rent] Found Name at root level: " + storedName);
                                    } else if (tag.method_10545("name")) {
                                        storedName = tag.method_10558("name");
                                        LOGGER.info("[Flan Rent] Found name (lowercase) at root level: " + storedName);
                                    } else {
                                        LOGGER.warn("[Flan Rent] No Name or name field found in NBT root for " + uuidStr);
                                        // Log all keys and their types
                                        for (String key : tag.method_10541()) {
                                            try {
                                                Object value = tag.method_10580(key);
                                                LOGGER.debug("[Flan Rent] NBT key '" + key + "' = " + value.getClass().getSimpleName());
                                            } catch (Exception e) {
                                                // Skip
                                            }
                                        }
                                    }
                                    
                                    // Check if this matches our search
                                    if (storedName != null && storedName.equalsIgnoreCase(playerName)) {
                                        LOGGER.info("[Flan Rent] MATCH! Found offline player UUID for " + playerName + ": " + uuid);
                                        return uuid;
                                    }
                                } else {
                                    LOGGER.warn("[Flan Rent] Could not read NBT data from either .dat or .dat_old for " + uuidStr);
                                }
                            } catch (IllegalArgumentException e) {
                                LOGGER.debug("[Flan Rent] Invalid UUID format: " + uuidStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("[Flan Rent] Error reading playerdata directory: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                LOGGER.error("[Flan Rent] Player data directory does not exist at: " + playerDataPath);
            }
            
            // Also try checking the advancements folder
            Path advancementsPath = worldPath.resolve("advancements");
            if (Files.exists(advancementsPath)) {
                LOGGER.info("[Flan Rent] Also checking advancements directory: " + advancementsPath);
                try {
                    // For each advancements JSON with a UUID stem, this reads the playerdata file
                    // of the same UUID and checks only its 'Name' key, without the .dat_old
                    // fallback.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(advancementsPath, "*.json")) {
                        for (Path file : stream) {
                            String uuidStr = file.getFileName().toString().replace(".json", "");
                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                LOGGER.debug("[Flan Rent] Found advancement file for UUID: " + uuid);
                                
                                // Try to get player name from corresponding playerdata file
                                Path playerFile = playerDataPath.resolve(uuidStr + ".dat");
                                if (Files.exists(playerFile)) {
                                    try {
                                        class_2487 tag = class_2507.method_10633(playerFile);
                                        if (tag != null && tag.method_10545("Name")) {
                                            String storedName = tag.method_10558("Name");
                                            if (storedName.equalsIgnoreCase(playerName)) {
                                                LOGGER.info("[Flan Rent] Found offline player UUID via advancements for " + playerName + ": " + uuid);
                                                return uuid;
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOGGER.debug("[Flan Rent] Could not read player data for advancement UUID " + uuidStr);
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                // Skip
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("[Flan Rent] Error checking advancements: " + e.getMessage());
                }
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.error("[Flan Rent] Error looking up player UUID from name: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // Executes setting the bank account UUID for rent collection
    private static int executeSetBank(CommandContext<class_2168> context) {
        // Points the shop's payout (landlord) or the renter's payment source (renter) at a player or
        // a team account, depending on the loaded currency system. The result is saved only after
        // every lookup has succeeded.
        String shopName = StringArgumentType.getString(context, "shopName");
        String targetType = StringArgumentType.getString(context, "targetType");
        String targetName = StringArgumentType.getString(context, "targetName");
        
        // Check if the shop exists
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }
        
        // Validate target type
        if (!targetType.equalsIgnoreCase("renter") && !targetType.equalsIgnoreCase("landlord")) {
            // Case is ignored here, and the later branches on targetType use the same comparison,
            // so 'Renter' behaves like 'renter'.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Target type must be 'renter' or 'landlord'!"));
            return 0;
        }
        
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        RentalShopData shop = rentalShops.get(shopName);
        
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        UUID targetUUID = null;
        String targetDisplayName = null;
        // teamID stays -1 unless a team was found, and the steps below use its sign to tell a team
        // account from a player account.
        long teamID = -1;
        
        // Use LightmansCurrencyTeamBankHelper to lookup the player or team
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // lookupBankAccount decides between player and team. The casts below rely on its value
            // being a UUID for PLAYER and a long team ID for TEAM.
            LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
                LightmansCurrencyTeamBankHelper.lookupBankAccount(targetName, serverLevel.method_8503());
            
            if (bankAccount == null) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Player or team '" + targetName + "' not found!"));
                return 0;
            }
            
            if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.PLAYER) {
                targetUUID = (UUID) bankAccount.value;
                targetDisplayName = targetName;
            } else {
                // A team has no UUID of its own, so a name-based UUID is derived from 'team:' plus
                // the ID. The same ID always yields the same UUID, matching the one
                // executeSetRenter derives for a landlord's default team bank.
                teamID = (long) bankAccount.value;
                // Store a UUID derived from the team ID in targetBankAccountUUID
                targetUUID = UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8));
                targetDisplayName = targetName + " (Team)";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS || currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            // Numismatics and Impactor use online player UUIDs only
            class_3222 targetPlayer = serverLevel.method_8503().method_3760().method_14566(targetName);
            // Numismatics and Impactor accept only online players, matched by exact name through
            // method_14566, so an offline player or UUID text is refused. Any other loaded mod,
            // CobbleDollars included, reaches the final branch and changes nothing.
            if (targetPlayer != null) {
                targetUUID = targetPlayer.method_5667();
                targetDisplayName = targetPlayer.method_5477().getString();
            } else {
                String currencySystemName = currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR ? "Impactor" : "Numismatics";
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Player '" + targetName + "' not found or is not online! (" + currencySystemName + " only supports player accounts)"));
                return 0;
            }
        } else {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No currency system detected!"));
            return 0;
        }
        
        // The renter's payment source is a team bank or the renter's own bank, and it leaves the
        // landlord's rent collection account as it is.
        if (targetType.equalsIgnoreCase("renter")) {
            // For a player target the account must belong to the current renter, and with no
            // renter getRenterUUID is null so the check fails. Under Numismatics and Impactor
            // teamID is always -1, so only the renter themself is accepted. Setting renterTeamID
            // to -1 for a player switches the renter back to paying from their own bank.
            if (teamID < 0 && !targetUUID.equals(shop.getRenterUUID())) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] A renter pays from a team bank or their own bank, and '" + targetName + "' is not the renter of '" + shopName + "'!"));
                return 0;
            }
            shop.renterTeamID = teamID;
        } else {
            // Set the target bank account
            shop.setTargetBankAccount(targetUUID);
            
            // Update team ID if this is a team account (LC only)
            if (teamID >= 0) {
                // The team ID and target UUID are kept together, so a team landlord account stores
                // both the derived UUID and the real ID. A player account resets the ID to -1, so
                // charges deposit to that player instead of to an earlier team.
                shop.lightmansCurrencyTeamID = teamID;
            } else {
                // Clear team ID for non-team accounts
                shop.lightmansCurrencyTeamID = -1;
            }
        }
        
        String finalTargetDisplayName = targetDisplayName; // For lambda capture
        if (targetType.equalsIgnoreCase("renter")) {
            context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSet renter payment source for plot '" + shopName + "' to " + finalTargetDisplayName), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSet landlord rent collection account for plot '" + shopName + "' to " + finalTargetDisplayName), false);
        }
        
        // Save the data
        saveData(serverLevel);
        
        return 1;
    }
    
    // Executes setting a renter (player) for a rental plot
    private static int executeSetRenter(CommandContext<class_2168> context) {
        // Resolves the player, checks that the shop's claim still exists, then swaps renters in
        // the claim and fills in a landlord account if none is set. It records an ADMIN_SET
        // transaction at the purchase price and saves. No money moves; the purchase price is only
        // recorded.
        String shopName = StringArgumentType.getString(context, "shopName");
        String playerName = StringArgumentType.getString(context, "playerName");
        
        // Check if the shop exists
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }
        
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        // Try to find player by name (online or offline)
        MinecraftServer server = serverLevel.method_8503();
        
        // First try online players
        class_3222 targetPlayer = server.method_3760().method_14566(playerName);
        UUID playerUUID;
        String playerDisplayName;
        
        // Resolution order is online name, then UUID text, then the profile cache. A UUID that
        // never joined is accepted with its own text as the display name.
        if (targetPlayer != null) {
            // Player is online
            playerUUID = targetPlayer.method_5667();
            playerDisplayName = targetPlayer.method_5477().getString();
        } else {
            // Player is offline, try a UUID or the name cache
            UUID tempUUID;
            String tempDisplayName;
            try {
                tempUUID = UUID.fromString(playerName);
                tempDisplayName = playerName;
            } catch (IllegalArgumentException e) {
                try {
                    // Query the server's profile cache for the player UUID
                    class_3312 profileCache = server.method_3793();
                    if (profileCache == null) {
                        context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    
                    Optional<GameProfile> optional = profileCache.method_14515(playerName);
                    if (!optional.isPresent()) {
                        context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    
                    tempUUID = optional.get().getId();
                    tempDisplayName = optional.get().getName();
                } catch (Exception ex) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                    return 0;
                }
            }
            playerUUID = tempUUID;
            playerDisplayName = tempDisplayName;
        }
        
        RentalShopData shop = rentalShops.get(shopName);
        
        // Get the Flan claim for this shop
        // The claim is checked before any change to the shop. A missing claim leaves the current
        // renter and bank settings untouched.
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
        
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] The Flan claim for this shop no longer exists!"));
            return 0;
        }
        
        // Get the previous renter before we replace them
        UUID previousRenterUUID = shop.getRenterUUID();
        
        // Remove the old renter from Flan claim if one exists
        if (previousRenterUUID != null) {
            // Runs before setRenter overwrites the stored renter UUID, which is the only record of
            // whom to remove. Setting the same player again removes them here and adds them back
            // as Co-Owner below.
            claim.setPlayerGroup(previousRenterUUID, null, false);
        }
        
        // Set the new renter in the shop data
        shop.setRenter(playerUUID, playerDisplayName);
        
        // If no target bank account is set, configure the landlord's default
        if (shop.getTargetBankAccountUUID() == null && shop.shopCreatorUUID != null) {
            // Check if we're using Lightman's Currency and have a default bank set
            if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // Under Lightman's Currency the creator's saved default bank name is looked up and
                // stored as a team or player account. A missing or unresolvable default falls back
                // to the creator's own UUID. Any existing target account is left alone.
                UUID landlordUUID = UUID.fromString(shop.shopCreatorUUID);
                String defaultBank = PlayerDefaultBankManager.getDefaultBank(landlordUUID);
                
                if (defaultBank != null) {
                    // Use the player's saved default bank
                    LightmansCurrencyTeamBankHelper.BankAccount bankAccount =
                        LightmansCurrencyTeamBankHelper.lookupBankAccount(defaultBank, server);
                    
                    if (bankAccount != null) {
                        // A team default gets the same derived 'team:' UUID as executeSetBank plus
                        // the real team ID. A player default clears the team ID so deposits go to
                        // that player.
                        if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
                            long teamID = (long) bankAccount.value;
                            shop.setTargetBankAccount(UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8)));
                            shop.lightmansCurrencyTeamID = teamID;
                        } else {
                            shop.setTargetBankAccount((UUID) bankAccount.value);
                            shop.lightmansCurrencyTeamID = -1;
                        }
                    } else {
                        // Default bank not found; use the landlord's own UUID
                        shop.setTargetBankAccount(landlordUUID);
                        shop.lightmansCurrencyTeamID = -1;
                    }
                } else {
                    // No default bank set; use the landlord's own UUID
                    shop.setTargetBankAccount(landlordUUID);
                    shop.lightmansCurrencyTeamID = -1;
                }
            } else {
                // For other currency systems, fall back to the landlord's UUID
                try {
                    // Other mods go straight to the creator's UUID. A creator string that does not
                    // parse leaves the target unset and logs a warning.
                    shop.setTargetBankAccount(UUID.fromString(shop.shopCreatorUUID));
                    shop.lightmansCurrencyTeamID = -1;
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Could not parse shop creator UUID for shop '" + shopName + "'");
                }
            }
        }
        
        // Add the new renter as a "Co-Owner" in Flan
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);
        
        // Record the admin setting renter as a transaction
        String currency = getCurrencyType(shop.lightmansCoinType);
        // getCurrencyType looks only at whether a coin type is stored, so a shop made under
        // Lightman's Currency records 'coins' and any other records the loaded mod's currency
        // name.
        shop.recordTransaction(playerUUID, playerDisplayName, shop.purchasePrice, "ADMIN_SET", currency);
        
        // Save the data
        saveData(serverLevel);
        
        String finalPlayerDisplayName = playerDisplayName;
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSet renter for plot '" + shopName + "' to " + finalPlayerDisplayName), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §a" + finalPlayerDisplayName + " has been added as a co-owner and is now renting this plot."), false);
        
        return 1;
    }
    
    // Executes marking a rental plot as admin-claimed
    private static int executeClaimAsAdmin(CommandContext<class_2168> context) {
        // Clearing the target account is what makes debug charges withdraw without depositing,
        // because the charge code treats admin-claimed plus a null target as a money sink. The
        // team ID and the renter are left unchanged.
        String shopName = StringArgumentType.getString(context, "name");
        
        // Check if the shop exists
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
            return 0;
        }
        
        RentalShopData shop = rentalShops.get(shopName);
        
        // Get level for saving
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        // Set the plot as admin-claimed
        shop.setAdminClaimed(true);
        // Set bank account to null for admin-claimed plots
        shop.setTargetBankAccount(null);
        
        // Save the data
        saveData(serverLevel);
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aMarked plot '" + shopName + "' as admin-claimed!"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6  §aRent collected will not go to any player account (admin area)."), false);
        
        return 1;
    }
    
    // Debug command to manually trigger rent charge for testing
    private static int executeDebugCharge(CommandContext<class_2168> context) {
        // Runs one rent charge by hand: precondition checks, a withdrawal from the renter's
        // personal account, then a deposit chosen by the shop's settings. A completed deposit
        // records a CHARGE, marks rent collected and clears missed rents. A failed withdrawal
        // instead raises missedRents and queues a pending payment. renterTeamID is not read, so a
        // renter set to pay from a team is still charged personally here.
        String plotName = StringArgumentType.getString(context, "plot");
        
        // Check if the plot exists
        if (!rentalShops.containsKey(plotName)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No plot found with the name '" + plotName + "'!"));
            return 0;
        }
        
        RentalShopData shop = rentalShops.get(plotName);
        
        // Check if plot has a renter
        if (shop.getRenterUUID() == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Plot '" + plotName + "' has no renter!"));
            return 0;
        }
        
        // Check if plot has rent cost configured
        if (shop.rentCost <= 0) {
            // Zero or negative rent counts as not configured.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Plot '" + plotName + "' has no rent cost configured!"));
            return 0;
        }
        
        // Check if target bank account is configured (unless explicitly admin-claimed)
        if (shop.getTargetBankAccountUUID() == null && !shop.isAdminClaimed) {
            // A null target passes only for an admin-claimed plot, which becomes the money-sink
            // case below.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Plot '" + plotName + "' has no target bank account configured!"));
            return 0;
        }
        
        // Get server level
        class_3218 serverLevel = (context.getSource().method_9225() instanceof class_3218) 
            ? context.getSource().method_9225() 
            : null;
        
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }
        
        MinecraftServer server = serverLevel.method_8503();
        
        try {
            // Get the renter's UUID and the target account
            UUID renterUUID = shop.getRenterUUID();
            UUID targetAccountUUID = shop.getTargetBankAccountUUID();
            long rentAmount = shop.rentCost;
            // The sink cases are checked in this order. An admin-claimed plot with no target never
            // deposits. Otherwise, with no team ID, a renter who is also the target account has
            // the rent withdrawn and not paid back. Example: renter and landlord account both UUID
            // A, team ID -1, rent 500: A loses 500 and nothing is deposited.
            boolean isAdminSink = shop.isAdminClaimed && targetAccountUUID == null;
            boolean selfTransferToSamePlayer = !isAdminSink
                    && shop.lightmansCurrencyTeamID < 0
                    && renterUUID != null
                    && renterUUID.equals(targetAccountUUID);
            
            // Attempt to deduct from renter's personal account
            if (deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                // Success - add to target account.
                // Admin-claimed plots and self-transfers still perform the
                // withdrawal so they act as money sinks, but are not re-deposited.
                boolean depositSuccessful = false;
                // Past the two sink cases, a team ID of 0 or more deposits to that Lightman's
                // Currency team. Anything else deposits to the target UUID through addToPlayerBank
                // for the loaded mod.
                if (isAdminSink) {
                    depositSuccessful = true;
                    LOGGER.info("Admin-claim rent charge for plot '{}' ({}) was treated as a money sink.", plotName, rentAmount);
                } else if (selfTransferToSamePlayer) {
                    depositSuccessful = true;
                    LOGGER.warn("Self-transfer rent charge for plot '" + plotName + "' (renter and target are both " + renterUUID + "). Treating as money sink.");
                } else if (shop.lightmansCurrencyTeamID >= 0) {
                    // Team account via LC team ID
                    depositSuccessful = addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    // Player account - works for all currencies
                    depositSuccessful = addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }
                
                // The success message follows a completed withdrawal and, outside the sink cases,
                // a completed deposit. Only then are the transaction, collection time and
                // missed-rent reset saved.
                if (depositSuccessful) {
                    String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                    String selfTransferSuffix = selfTransferToSamePlayer
                            ? " §7(self-transfer detected; rent was not re-deposited)"
                            : "";
                    context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSuccessfully charged §e" + displayPrice + " §frent from " + shop.renterName + " for plot '" + plotName + "'" + selfTransferSuffix), false);
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    saveData(server.method_30002());
                    return 1;
                } else {
                    // Failed to add to target account, refund the renter
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Failed to add rent to target account, refunding renter..."));
                    // The rent was taken from the renter's personal account, so it goes back there
                    addToPlayerBank(server, renterUUID, rentAmount, null);
                    return 0;
                }
            } else {
                // Renter doesn't have enough - queue as pending payment
                String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                // Each failed charge adds one missed rent and one pending entry, so running this
                // twice without funds leaves two entries for the plot. The save uses the level
                // from method_30002, as the success path does.
                shop.missedRents++;
                addPendingPayment(renterUUID, plotName, rentAmount);
                saveData(server.method_30002());
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Renter " + shop.renterName + " does not have §e" + displayPrice + " §f(or bank not created). Queued as missed payment #" + shop.missedRents));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Error charging rent: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }
    
    // ==================== CURRENCY SYSTEM ABSTRACTION ====================
    
    // Deduct currency from a player's personal account using the loaded currency mod
    // Returns true if successful, false if player doesn't have enough currency
    public static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // With no recognised mod the result is false, which callers cannot tell apart from a lack
        // of funds. lightmansCoinType is passed only to the Lightman's Currency path.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return deductFromLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return deductFromNumismatics(server, playerUUID, amount);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return deductFromCobbleDollars(server, playerUUID, amount);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return deductFromImpactor(playerUUID, amount);
        }
        return false;
    }
    
    // Add currency to a player's personal account using the loaded currency mod
    // Returns true if successful, false if payment failed
    public static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Uses the same dispatch as deductFromPlayerBank. false covers both a failed deposit and
        // the absence of a recognised mod.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return addToLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return addToNumismatics(server, playerUUID, amount);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return addToCobbleDollars(server, playerUUID, amount);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return addToImpactor(playerUUID, amount);
        }
        return false;
    }
    
    // Helpers for Lightman's Currency
    private static boolean deductFromLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        // Builds a MoneyValue for amount from the player's own stored entries, then withdraws it.
        // The chain comes from the first coin entry that can express the amount, so a bank holding
        // only emerald-named entries cannot be charged. coinType appears only in error logs.
        try {
            // Initialize classloading context
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            // Get the player's bank account
            Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);
            
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);
            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for player " + playerUUID);
                return false;
            }
            
            // Get stored money view - contains all currency types in bank
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                LOGGER.warn("Could not get money view for player " + playerUUID);
                return false;
            }
            
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);
            
            // The number of money types is logged at info level on every charge.
            LOGGER.info("Deducting via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");
            
            // Find the matching currency type from the bank
            Object moneyValue = null;
            // useEmeralds stays false, so the condition below lets through only entries whose name
            // lacks 'emerald' or is null.
            boolean useEmeralds = false;
            
            // Check if bank has any coins
            if (valuesList.isEmpty()) {
                // An empty bank has no chain to copy, so the withdrawal fails before any attempt.
                LOGGER.error("Player " + playerUUID + " has no money types in bank, cannot deduct");
                return false;
            }
            
            // Look for the matching currency type by getting its chain
            for (Object existingMoney : valuesList) {
                // The loop stops at the first coin (non-emerald) entry whose chain builds a
                // non-empty value for the amount. A null chain, an empty value or a reflection
                // failure moves on to the next entry.
                try {
                    Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);
                    LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");
                    
                    // Check if this is a coin type (not emerald)
                    boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");
                    if (useEmeralds && isEmerald || !useEmeralds && !isEmerald) {
                        // Found matching type - use fromNumber(String, long) on this type
                        try {
                            // Get the chain from this existing money value
                            Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                            String chain = (String) getChainMethod.invoke(existingMoney);
                            // A null chain cannot be given to fromNumber, so that entry is skipped
                            // and the next one is tried.
                            if (chain == null) {
                                LOGGER.debug("Chain is null for money type: " + uniqueName);
                                continue;
                            }
                            
                            LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);
                            
                            // Try fromNumber(String, long) - this is the static factory method
                            try {
                                // fromNumber is looked up on the entry's runtime class and invoked
                                // with a null receiver, so it must be static there. A non-empty
                                // result ends the search, and an empty one is cleared so the next
                                // entry is tried.
                                Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                                moneyValue = fromNumberMethod.invoke(null, chain, amount);
                                
                                if (moneyValue != null) {
                                    // Verify it's not empty
                                    Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                    boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                    if (!isEmpty) {
                                        LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                                        break;
                                    } else {
                                        LOGGER.debug("fromNumber(String, long) returned empty value");
                                        moneyValue = null;
                                    }
                                }
                            } catch (Exception ex) {
                                LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                            }
                        } catch (Exception createEx) {
                            LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking currency type: " + e.getMessage());
                }
            }
            
            // Reached when no coin entry produced a non-empty value, for example when every entry
            // is emerald-named or every chain is null.
            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
                return false;
            }
            
            Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
            boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
            if (isEmptyCheck) {
                LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
                return false;
            }
            
            Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
            // withdrawMoney's result is tested for emptiness, and an empty result is reported as a
            // failed withdrawal.
            Method withdrawMethod = bankAccount.getClass().getMethod("withdrawMoney", moneyValueClass);
            Object result = withdrawMethod.invoke(bankAccount, moneyValue);
            
            // Check if withdrawal was successful
            Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
            boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result);
            if (resultIsEmpty) {
                LOGGER.warn("Could not withdraw " + amount + " from Lightman's Currency bank for player " + playerUUID);
                return false;
            }
            
            return true;
        } catch (Exception e) {
            LOGGER.error("Error deducting from Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Like the withdrawal, the value is built from the first coin entry whose chain can express
     * the amount, while an empty bank gets a CoinValue on the 'main' chain. After depositMoney,
     * the account is marked dirty; if it has no setDirty, the bank saved data is marked through
     * BankAPI. The deposit counts as done even when the BankAPI marking fails.
     */
    private static boolean addToLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        try {
            // Initialize classloading context
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            // Get the player's bank account
            Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);
            
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);
            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for player " + playerUUID);
                return false;
            }
            
            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                LOGGER.warn("Could not get money view for player " + playerUUID);
                return false;
            }
            
            // Get list of existing bank balances
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);
            
            LOGGER.info("Adding via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");
            
            // Only coin types are used; emerald money types are skipped
            Object moneyValue = null;
            boolean useEmeralds = false;
            
            if (!valuesList.isEmpty()) {
                LOGGER.info("Looking for coins (emeralds removed), coinType=" + coinType);
                
                // Try to find a matching currency type and chain
                Object fallbackMoney = null;
                for (Object eachExistingMoney : valuesList) {
                    try {
                        Method getUniqueNameMethod = eachExistingMoney.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(eachExistingMoney);
                        
                        LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");
                        
                        // Emerald-named entries are skipped outright, so a deposit here lands only
                        // in a coin chain.
                        boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");
                        
                        // Skip emerald money types
                        if (isEmerald) {
                            LOGGER.info("Skipping emerald money type (emeralds removed)");
                            continue;
                        }
                        
                        // Track fallback
                        if (fallbackMoney == null) {
                            fallbackMoney = eachExistingMoney;
                        }
                        
                        if (!isEmerald) {
                            // Create MoneyValue with fromNumber(String, long) using the chain from getChain()
                            try {
                                // Get the chain from this existing money value
                                Method getChainMethod = eachExistingMoney.getClass().getMethod("getChain");
                                String chain = (String) getChainMethod.invoke(eachExistingMoney);
                                if (chain == null) {
                                    LOGGER.debug("Chain is null for money type: " + uniqueName);
                                    continue;
                                }
                                
                                LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);
                                
                                // Try fromNumber(String, long) - this is the static factory method
                                try {
                                    Method fromNumberMethod = eachExistingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                                    moneyValue = fromNumberMethod.invoke(null, chain, amount);
                                    
                                    if (moneyValue != null) {
                                        // Verify it's not empty
                                        Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                        boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                        if (!isEmpty) {
                                            LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                                            break; // Successfully created, exit loop
                                        } else {
                                            LOGGER.debug("fromNumber(String, long) returned empty value");
                                            moneyValue = null; // Reset and try next type
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                                }
                            } catch (Exception createEx) {
                                LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error checking currency type: " + e.getMessage());
                    }
                }
                
                // If still null, we couldn't find a matching currency type
                if (moneyValue == null) {
                    // A failure lists every money type's name at error level, showing what the
                    // bank held.
                    LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
                    LOGGER.error("Failed to find matching currency type in bank. Bank has: " + valuesList.size() + " money types");
                    
                    // Log what money types the bank has for debugging
                    for (Object m : valuesList) {
                        try {
                            Method getUniqueNameMethod = m.getClass().getMethod("getUniqueName");
                            String uniqueName = (String) getUniqueNameMethod.invoke(m);
                            LOGGER.error("  - " + uniqueName);
                        } catch (Exception e) {
                            LOGGER.error("  - (could not get name)");
                        }
                    }
                    return false;
                }
                
                // Check if the MoneyValue is empty and return false if so
                Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
                boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
                if (isEmptyCheck) {
                    LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
                    return false;
                }
                
                // Deposit the money
                Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                // The return value of depositMoney is not read; getting past this call counts as a
                // deposit.
                depositMethod.invoke(bankAccount, moneyValue);
                
                // Try to mark the bank account as dirty so it saves
                try {
                    // setDirty on the account is tried first. Only NoSuchMethodException leads to
                    // the BankAPI route; other exceptions go to the outer catch, which returns
                    // false.
                    Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
                    setDirtyMethod.invoke(bankAccount);
                    LOGGER.info("Marked bank account as dirty after deposit for player " + playerUUID);
                    return true;
                } catch (NoSuchMethodException e) {
                    LOGGER.debug("Could not find setDirty() method on bank account, attempting alternative save methods");
                    try {
                        // Try BankAPI approach
                        Class<?> bankAPIClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI");
                        Method getApiMethod = bankAPIClass.getMethod("getApi");
                        Object bankAPI = getApiMethod.invoke(null);
                        Method getSavedDataMethod = bankAPIClass.getMethod("getBankSavedData");
                        Object savedData = getSavedDataMethod.invoke(bankAPI);
                        if (savedData != null) {
                            Method setDirtyMethod = savedData.getClass().getMethod("setDirty");
                            setDirtyMethod.invoke(savedData);
                            LOGGER.info("Marked SavedData as dirty via BankAPI for player " + playerUUID);
                        }
                        return true;
                    } catch (Exception ex) {
                        LOGGER.debug("Could not mark SavedData dirty via BankAPI: " + ex.getMessage());
                        return true; // Still return true, the deposit succeeded
                    }
                }
            } else {
                LOGGER.info("Bank is empty, creating initial MoneyValue for deposit");
                // With no entries to copy a chain from, 'main' is used. A null or empty value, or
                // any reflection failure, returns false before anything is deposited.
                String chainName = "main";
                LOGGER.info("Using main chain for coins (emeralds removed)");
                try {
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    
                    // For empty bank accounts, create the value with fromNumber(String, long) on the main chain
                    try {
                        Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                        moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                        
                        if (moneyValue == null) {
                            LOGGER.error("Could not create MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                            return false;
                        }
                        
                        // Verify it's not empty
                        Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                        boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                        if (isEmpty) {
                            LOGGER.error("Created empty MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                            return false;
                        }
                        
                        Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                        Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                        depositMethod.invoke(bankAccount, moneyValue);
                        
                        // Try to mark the bank account as dirty so it saves
                        try {
                            // Unlike the non-empty path, a missing setDirty here only logs at
                            // debug level and no BankAPI fallback is tried.
                            Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
                            setDirtyMethod.invoke(bankAccount);
                            LOGGER.info("Marked bank account as dirty after empty bank deposit for player " + playerUUID);
                        } catch (NoSuchMethodException e) {
                            LOGGER.debug("Could not find setDirty() method on bank account for empty bank");
                        }
                        
                        LOGGER.info("Successfully deposited " + amount + " to empty bank for player " + playerUUID + " using chain: " + chainName + " (coinType: " + coinType + ")");
                        return true;
                    } catch (Exception ex) {
                        LOGGER.error("Failed to deposit to empty bank: " + ex.getMessage());
                        ex.printStackTrace();
                        return false;
                    }
                } catch (Exception ex) {
                    LOGGER.error("Failed to deposit to empty bank: " + ex.getMessage());
                    ex.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error adding to Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    // Helpers for Create Numismatics
    private static boolean deductFromNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        try {
            // The same reflective route as getNumismaticsBalance. A missing saved data or account
            // returns false without touching the bank.
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);
            
            if (bankSavedDataInstance == null) {
                return false;
            }
            
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return false;
            }
            
            // amount is cast to int for the mod's deduct(int). The boolean it returns is the
            // result, and the saved data is marked dirty only when the deduction succeeded.
            Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            boolean success = (Boolean) deductMethod.invoke(playerAccount, (int) amount);
            
            if (success) {
                Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                setDirtyMethod.invoke(bankSavedDataInstance);
            }
            
            return success;
        } catch (Exception e) {
            LOGGER.error("Error deducting from Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * deposit returns nothing to check, so any existing account gets true after deposit and
     * setDirty. A missing account returns false and no account is created.
     */
    private static boolean addToNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);
            
            if (bankSavedDataInstance == null) {
                return false;
            }
            
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            Object targetAccount = accountsMap.get(playerUUID);
            if (targetAccount == null) {
                return false;
            }
            
            Method depositMethod = bankAccountClass.getMethod("deposit", int.class);
            depositMethod.invoke(targetAccount, (int) amount);
            
            Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
            setDirtyMethod.invoke(bankSavedDataInstance);
            
            return true;
        } catch (Exception e) {
            LOGGER.error("Error adding to Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }

    private static boolean deductFromImpactor(UUID playerUUID, long amount) {
        // Negative amounts are refused before any Impactor call; zero is passed through.
        if (amount < 0) {
            return false;
        }

        try {
            Object account = getImpactorAccount(playerUUID);
            if (account == null) {
                return false;
            }

            Method withdrawMethod = account.getClass().getMethod("withdraw", BigDecimal.class);
            // Cents become a two-decimal BigDecimal, so 1234 becomes 12.34. The transaction's
            // successful() flag decides the result.
            Object transaction = withdrawMethod.invoke(account, impactorCentsToDecimal(amount));
            return getImpactorTransactionSuccess(transaction);
        } catch (Exception e) {
            LOGGER.error("Error deducting Impactor funds from {}: {}", playerUUID, e.getMessage());
            return false;
        }
    }

    private static boolean addToImpactor(UUID playerUUID, long amount) {
        if (amount < 0) {
            return false;
        }

        try {
            Object account = getImpactorAccount(playerUUID);
            if (account == null) {
                return false;
            }

            Method depositMethod = account.getClass().getMethod("deposit", BigDecimal.class);
            Object transaction = depositMethod.invoke(account, impactorCentsToDecimal(amount));
            return getImpactorTransactionSuccess(transaction);
        } catch (Exception e) {
            LOGGER.error("Error adding Impactor funds to {}: {}", playerUUID, e.getMessage());
            return false;
        }
    }

    /**
     * The BigDecimal balance is converted to cents with HALF_UP, so 12.345 becomes 1235. A missing
     * account or a balance that is not a BigDecimal reads as 0.
     */
    private static long getImpactorBalance(UUID playerUUID) {
        try {
            Object account = getImpactorAccount(playerUUID);
            if (account == null) {
                return 0L;
            }

            Method balanceMethod = account.getClass().getMethod("balance");
            Object balance = balanceMethod.invoke(account);
            if (!(balance instanceof BigDecimal bigDecimal)) {
                return 0L;
            }
            return impactorDecimalToCents(bigDecimal);
        } catch (Exception e) {
            LOGGER.error("Error getting Impactor balance for {}: {}", playerUUID, e.getMessage());
            return 0L;
        }
    }

    /**
     * Resolves the primary currency, then searches the service class's public methods for an
     * 'account' overload taking a currency and a UUID, whose currency parameter type accepts the
     * actual currency object. The returned CompletableFuture is joined, so the caller waits on its
     * own thread until the account is ready. Any other return type, or any failure, gives null.
     */
    private static Object getImpactorAccount(UUID playerUUID) {
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> economyServiceClass = contextLoader.loadClass("net.impactdev.impactor.api.economy.EconomyService");
            Method instanceMethod = economyServiceClass.getMethod("instance");
            Object economyService = instanceMethod.invoke(null);
            if (economyService == null) {
                return null;
            }

            Object currency = getImpactorPrimaryCurrency(economyService);
            if (currency == null) {
                return null;
            }

            Object accountFuture = null;
            Method accountMethod = null;
            for (Method method : economyServiceClass.getMethods()) {
                if (!"account".equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                // Matching is by parameter shape, not by exact signature, so the first overload
                // found with two parameters, a UUID second and a compatible first is used.
                if (params.length == 2 && params[1] == UUID.class && params[0].isAssignableFrom(currency.getClass())) {
                    accountMethod = method;
                    break;
                }
            }

            if (accountMethod == null) {
                return null;
            }

            accountFuture = accountMethod.invoke(economyService, currency, playerUUID);
            if (accountFuture instanceof CompletableFuture<?> future) {
                return future.join();
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("Error resolving Impactor account for {}: {}", playerUUID, e.getMessage());
            return null;
        }
    }

    /**
     * currencies() and then primary(), each looked up on the runtime class; null at either step
     * gives null.
     */
    private static Object getImpactorPrimaryCurrency(Object economyService) {
        try {
            Method currenciesMethod = economyService.getClass().getMethod("currencies");
            Object currencyProvider = currenciesMethod.invoke(economyService);
            if (currencyProvider == null) {
                return null;
            }

            Method primaryMethod = currencyProvider.getClass().getMethod("primary");
            return primaryMethod.invoke(currencyProvider);
        } catch (Exception e) {
            LOGGER.error("Error resolving Impactor primary currency: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Only a Boolean true from successful() counts. A null transaction, any other type or a
     * reflection failure is treated as a failed transaction.
     */
    private static boolean getImpactorTransactionSuccess(Object transaction) {
        if (transaction == null) {
            return false;
        }
        try {
            Method successfulMethod = transaction.getClass().getMethod("successful");
            Object result = successfulMethod.invoke(transaction);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            LOGGER.error("Error reading Impactor transaction result: {}", e.getMessage());
            return false;
        }
    }
    
    // Helper for CobbleDollars
    // Uses reflection to access the CobbleDollars API
    private static boolean deductFromCobbleDollars(MinecraftServer server, UUID playerUUID, long amount) {
        // Online players, found by UUID through method_14602, have their balance read and set
        // through the CobbleDollarsPlayer methods and then pushed with updateCobbleDollarsAccount.
        // Offline players go through the PlayerExtensionKt offline functions. Both paths check the
        // balance first: 500 with a charge of 200 leaves 300, while a charge of 600 returns false
        // and changes nothing.
        try {
            // Try to get online player first
            class_3222 onlinePlayer = server.method_3760().method_14602(playerUUID);
            
            if (onlinePlayer != null) {
                // Online player - use CobbleDollarsPlayer interface via reflection
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                BigInteger balance = (BigInteger) getMethod.invoke(onlinePlayer);
                
                // A null balance fails the check, so an unreadable balance is treated as too
                // little money.
                if (balance != null && balance.compareTo(BigInteger.valueOf(amount)) >= 0) {
                    BigInteger newBalance = balance.subtract(BigInteger.valueOf(amount));
                    Method setMethod = cdPlayerInterface.getMethod("cobbleDollars$setCobbleDollars", BigInteger.class);
                    setMethod.invoke(onlinePlayer, newBalance);
                    
                    // Update the account
                    Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                    Method updateMethod = playerExtClass.getMethod("updateCobbleDollarsAccount", class_3222.class);
                    updateMethod.invoke(null, onlinePlayer);
                    
                    LOGGER.info("Deducted " + amount + " CobbleDollars from online player " + playerUUID + " (new balance: " + newBalance + ")");
                    return true;
                } else {
                    LOGGER.warn("Player " + playerUUID + " has insufficient CobbleDollars (has: " + balance + ", needs: " + amount + ")");
                    return false;
                }
            } else {
                // Offline player - use CobbleDollars extension functions
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                Method getBalanceMethod = playerExtClass.getMethod("getOfflineCobbleDollars", UUID.class, MinecraftServer.class);
                BigInteger balance = (BigInteger) getBalanceMethod.invoke(null, playerUUID, server);
                
                if (balance != null && balance.compareTo(BigInteger.valueOf(amount)) >= 0) {
                    // Deduct using the add function with negative amount
                    Method addMethod = playerExtClass.getMethod("addOfflineCobbleDollars", UUID.class, MinecraftServer.class, BigInteger.class);
                    // The offline path has no subtract call, so it adds the negated amount, and
                    // the boolean from that call is the result.
                    boolean success = (Boolean) addMethod.invoke(null, playerUUID, server, BigInteger.valueOf(-amount));
                    if (success) {
                        LOGGER.info("Deducted " + amount + " CobbleDollars from offline player " + playerUUID);
                    }
                    return success;
                } else {
                    LOGGER.warn("Player " + playerUUID + " has insufficient CobbleDollars (has: " + balance + ", needs: " + amount + ")");
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error deducting CobbleDollars from " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    private static boolean addToCobbleDollars(MinecraftServer server, UUID playerUUID, long amount) {
        try {
            // Try to get online player first
            class_3222 onlinePlayer = server.method_3760().method_14602(playerUUID);
            
            if (onlinePlayer != null) {
                // Online player - use CobbleDollarsPlayer interface via reflection
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                BigInteger balance = (BigInteger) getMethod.invoke(onlinePlayer);
                
                // A null online balance is treated as zero before the amount is added.
                BigInteger newBalance = (balance != null ? balance : BigInteger.ZERO).add(BigInteger.valueOf(amount));
                Method setMethod = cdPlayerInterface.getMethod("cobbleDollars$setCobbleDollars", BigInteger.class);
                setMethod.invoke(onlinePlayer, newBalance);
                
                // Update the account
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                Method updateMethod = playerExtClass.getMethod("updateCobbleDollarsAccount", class_3222.class);
                updateMethod.invoke(null, onlinePlayer);
                
                LOGGER.info("Added " + amount + " CobbleDollars to online player " + playerUUID + " (new balance: " + newBalance + ")");
                return true;
            } else {
                // Offline player - use CobbleDollars extension function
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                Method addMethod = playerExtClass.getMethod("addOfflineCobbleDollars", UUID.class, MinecraftServer.class, BigInteger.class);
                // Offline deposits report whatever addOfflineCobbleDollars returns.
                boolean success = (Boolean) addMethod.invoke(null, playerUUID, server, BigInteger.valueOf(amount));
                if (success) {
                    LOGGER.info("Added " + amount + " CobbleDollars to offline player " + playerUUID);
                }
                return success;
            }
        } catch (Exception e) {
            LOGGER.error("Error adding CobbleDollars to " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    private static long getCobbleDollarsBalance(MinecraftServer server, UUID playerUUID) {
        try {
            // Try to get online player first
            class_3222 onlinePlayer = server.method_3760().method_14602(playerUUID);
            
            if (onlinePlayer != null) {
                // Online player - use CobbleDollarsPlayer interface via reflection
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                BigInteger balance = (BigInteger) getMethod.invoke(onlinePlayer);
                // BigInteger balances are narrowed with longValue. Null reads as 0, and any
                // failure is logged and returns 0.
                return balance != null ? balance.longValue() : 0;
            } else {
                // Offline player - use CobbleDollars extension function
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                Method getBalanceMethod = playerExtClass.getMethod("getOfflineCobbleDollars", UUID.class, MinecraftServer.class);
                BigInteger balance = (BigInteger) getBalanceMethod.invoke(null, playerUUID, server);
                return balance != null ? balance.longValue() : 0;
            }
        } catch (Exception e) {
            LOGGER.error("Error getting CobbleDollars balance for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }
    
    // ==================== CURRENCY SYSTEM COMMANDS ====================
    
    /**
     * Shows currently loaded currency systems and preferences
     */
    private static int executeCurrencyInfo(CommandContext<class_2168> context) {
        // Shows the mod in use next to the configured preference and the config file path. The
        // hint about choosing a system appears only when more than one of the four mods is loaded.
        CurrencyModCompat.CurrencyMod loadedMod = CurrencyModCompat.getLoadedCurrencyMod();
        Config.CurrencyPreference preference = Config.getCurrencyPreference();
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aCurrency System Information:"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7  Loaded Mod: §f" + loadedMod.name()), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7  Current Preference: §f" + preference.getId()), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7  Config File: §f" + Config.getConfigFilePath()), false);
        
        // Check if multiple mods are loaded
        int modsLoaded = 0;
        // Each mod is tested on its own, so the count can be anywhere from 0 to 4.
        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY)) modsLoaded++;
        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS)) modsLoaded++;
        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.COBBLEDOLLARS)) modsLoaded++;
        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.IMPACTOR)) modsLoaded++;
        
        if (modsLoaded > 1) {
            context.getSource().method_9226(() -> class_2561.method_43470("§7  §6Multiple mods detected! Use §e/flanrentadmin currency set <system>§6 to change preference."), false);
        }
        
        return 1;
    }
    
    /**
     * Sets the currency system preference and saves to config
     */
    private static int executeSetCurrency(CommandContext<class_2168> context) {
        String systemArg = StringArgumentType.getString(context, "system");
        Config.CurrencyPreference preference;
        
        try {
            // fromString gives AUTO for unknown text, so a name other than "auto" that comes back
            // as AUTO is unknown and is reported with the list of valid names.
            preference = Config.CurrencyPreference.fromString(systemArg);
            if (preference == Config.CurrencyPreference.AUTO && !systemArg.equalsIgnoreCase("auto")) {
                throw new IllegalArgumentException("Unknown currency system: " + systemArg);
            }
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Invalid currency system! Use: numismatics, lightmanscurrency, cobbledollars, impactor, or auto"));
            return 0;
        }
        
        // Validate that the requested system is actually loaded (skip for AUTO)
        if (preference != Config.CurrencyPreference.AUTO) {
            // A named system must be loaded before it is saved. AUTO skips the check because it
            // names no mod.
            if (preference == Config.CurrencyPreference.NUMISMATICS) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS)) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Create Numismatics is not loaded!"));
                    return 0;
                }
            } else if (preference == Config.CurrencyPreference.LIGHTMANS_CURRENCY) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY)) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Lightman's Currency is not loaded!"));
                    return 0;
                }
            } else if (preference == Config.CurrencyPreference.COBBLEDOLLARS) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.COBBLEDOLLARS)) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] CobbleDollars is not loaded!"));
                    return 0;
                }
            } else if (preference == Config.CurrencyPreference.IMPACTOR) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.IMPACTOR)) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Impactor is not loaded!"));
                    return 0;
                }
            }
        }
        
        // Save to config
        Config.setCurrencyPreference(preference);
        
        // Only the preference is written here. CurrencyModCompat detection is not reset, which the
        // currency reload subcommand does.
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aSet currency preference to: §f" + preference.getId()), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7  Config saved to: §f" + Config.getConfigFilePath()), false);
        
        return 1;
    }
    
    /**
     * Reloads currency system detection
     */
    private static int executeReloadCurrency(CommandContext<class_2168> context) {
        // Reset detection to force re-check
        CurrencyModCompat.resetDetection();
        CurrencyModCompat.detectCurrencyMod();
        
        // The mod is read after detection has run again, so the reply shows the outcome of this
        // reload.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent Admin] §aCurrency system reloaded!"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7  Now using: §f" + currencyMod.name()), false);
        
        return 1;
    }
    
    // Helper method to format bank account display
    private static String formatBankAccountDisplay(RentalShopData shop, MinecraftServer server) {
        // Check if this is a team account
        if (shop.lightmansCurrencyTeamID >= 0) {
            // A team ID of 0 or more is checked first: a found team shows its name, a lookup error
            // shows the raw ID, and a null team falls through to the player check. TeamAPI is
            // called directly here, not through reflection. A player UUID becomes an online name
            // through method_14602; otherwise the stored text is shown, including text that does
            // not parse.
            try {
                TeamAPI teamAPI = TeamAPI.getApi();
                ITeam team = teamAPI.GetTeam(false, shop.lightmansCurrencyTeamID);
                if (team != null) {
                    return "§b[Team] " + team.getName();
                }
            } catch (Exception e) {
                return "§b[Team] ID: " + shop.lightmansCurrencyTeamID;
            }
        }
        
        // Check if this is a player account
        if (shop.targetBankAccountUUID != null && !shop.targetBankAccountUUID.isEmpty()) {
            try {
                UUID playerUUID = UUID.fromString(shop.targetBankAccountUUID);
                class_3222 player = server.method_3760().method_14602(playerUUID);
                if (player != null) {
                    return "§a[Player] " + player.method_5477().getString();
                }
                return "§a[Player] " + shop.targetBankAccountUUID;
            } catch (Exception e) {
                return "§a[Player] " + shop.targetBankAccountUUID;
            }
        }
        
        return "§cNone (not configured)";
    }
    
    // Helper method to format shop price for display
    // Converts stored currency units to user-friendly format (e.g., gold coins, spurs)
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        // Both Lightman's Currency branches format through CoinValue on the 'main' chain and fall
        // back to 'N Coins'. They differ only in the debug message a failure logs. Other mods
        // append a unit word to the stored number, and Impactor prints cents as dollars, so 50000
        // shows as $500.00.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Currency, display as coins
            // Prices are stored in copper base units (1 gold coin = 100 copper)
            // Use CoinValue to format the amount
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                // A coin type containing 'coin' marks a shop created while Lightman's Currency was
                // loaded.
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    // Use "main" chain as a default when formatting for display
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    if (formattedMoneyValue != null) {
                        // Get formatted string using getString() method
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format coin price: " + e.getMessage());
                }
                // Fallback: return raw number
                return price + " Coins";
            } else {
                // Try to format using CoinValue for migrated shops
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // Use "main" chain as a default when formatting for display
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    if (formattedMoneyValue != null) {
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format coin price for migrated shop: " + e.getMessage());
                }
                // Fallback: return raw number
                return price + " Coins";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            // For Create: Numismatics, display as spurs
            return price + " Spurs";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // For CobbleDollars, display the price as stored
            return price + " CobbleDollars";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return formatImpactorMoney(price);
        } else {
            // Fallback for no currency mod or unknown
            return price + " Currency";
        }
    }
    
    // ==================== PENDING PAYMENT MANAGEMENT ====================
    
    // Executes checking pending payments for a player
    private static int executeCheckPayments(CommandContext<class_2168> context) {
        // The name is matched through current shops, not through the payment entries. A pending
        // key is used only if some shop still has that UUID as renter with renterName equal to the
        // input ignoring case, so someone who owes money but no longer rents under that name is
        // reported as having none. The first match in map order wins, and keys that are not UUIDs
        // are skipped.
        String playerName = StringArgumentType.getString(context, "player");
        
        // Look up the player's UUID by their name
        UUID playerUUID = null;
        for (String uuidString : pendingPayments.keySet()) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                // Check if this UUID belongs to the player we're looking for
                for (RentalShopData shop : rentalShops.values()) {
                    if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(uuid)) {
                        if (shop.renterName != null && shop.renterName.equalsIgnoreCase(playerName)) {
                            playerUUID = uuid;
                            break;
                        }
                    }
                }
                if (playerUUID != null) {
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
        
        if (playerUUID == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No pending payments found for player: " + playerName));
            return 0;
        }
        
        List<PendingPaymentData.PendingPaymentEntry> payments = pendingPayments.get(playerUUID.toString());
        if (payments == null || payments.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] No pending payments for player: " + playerName));
            return 0;
        }
        
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aPending Payments for §e" + playerName + " §a(" + payments.size() + " payment" + (payments.size() == 1 ? "" : "s") + "):"), false);
        
        // Amounts are summed in base units before formatting, so three entries of 500 show a total
        // of 1500 in the loaded mod's format.
        long totalAmount = 0;
        for (int i = 0; i < payments.size(); i++) {
            PendingPaymentData.PendingPaymentEntry payment = payments.get(i);
            String displayPrice = formatPaymentDisplay(payment.amount);
            final int index = i + 1;
            context.getSource().method_9226(() -> class_2561.method_43470("§7  [" + index + "] §fPlot: §e" + payment.plotName + " §f- Amount: §e" + displayPrice), false);
            totalAmount += payment.amount;
        }
        
        String totalDisplay = formatPaymentDisplay(totalAmount);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aTotal pending: §e" + totalDisplay), false);
        return 1;
    }
    
    // Helper to format payment amounts based on the current currency mod
    private static String formatPaymentDisplay(long amount) {
        // Unlike formatShopPriceDisplay, Lightman's Currency amounts print as raw base units
        // followed by ' Coins', for example 15200 Coins rather than a CoinValue string.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Currency, just display the raw coin amount
            return amount + " Coins";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // For CobbleDollars, just display the raw amount
            return amount + " CobbleDollars";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return formatImpactorMoney(amount);
        } else {
            return amount + " Currency";
        }
    }

    private static String formatImpactorMoney(long amount) {
        // amount is in cents: 1234 prints $12.34 and 5 prints $0.05. Locale.US keeps the decimal
        // separator a dot.
        return String.format(Locale.US, "$%.2f", amount / 100.0);
    }

    private static BigDecimal impactorCentsToDecimal(long cents) {
        // valueOf with scale 2 reads the long as hundredths, so 1234 gives exactly 12.34.
        return BigDecimal.valueOf(cents, 2);
    }

    private static long impactorDecimalToCents(BigDecimal amount) {
        // Moves the point two places and rounds half up: 12.345 gives 1235 cents and 12.344 gives
        // 1234.
        return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }
    
    // ==================== PENDING PAYMENT ACCESSORS ====================
    
    // Add a pending payment for a player
    public static void addPendingPayment(UUID playerUUID, String plotName, long amount) {
        // Entries are appended without looking for an existing one for the same plot, so repeated
        // misses pile up in insertion order.
        String uuidString = playerUUID.toString();
        pendingPayments.computeIfAbsent(uuidString, k -> new ArrayList<>())
            .add(new PendingPaymentData.PendingPaymentEntry(uuidString, plotName, amount));
        LOGGER.info("Added pending payment for " + playerUUID + " from plot " + plotName + ": " + amount);
    }
    
    // Get a player's pending payments
    public static List<PendingPaymentData.PendingPaymentEntry> getPendingPayments(UUID playerUUID) {
        // A player with no entries gets a new empty list that is not stored, so adding to it never
        // reaches pendingPayments. A stored list is returned live.
        return pendingPayments.getOrDefault(playerUUID.toString(), new ArrayList<>());
    }
    
    // Clear all pending payments for a player
    public static void clearPendingPayments(UUID playerUUID) {
        // Removes the whole list in memory only; nothing is written until saveData runs.
        pendingPayments.remove(playerUUID.toString());
    }
    
    // Remove a specific pending payment
    public static void removePendingPayment(UUID playerUUID, String plotName) {
        String uuidString = playerUUID.toString();
        List<PendingPaymentData.PendingPaymentEntry> payments = pendingPayments.get(uuidString);
        if (payments != null) {
            // Every entry with a matching plot name is removed, not just the first, and an emptied
            // list is dropped so the key does not linger.
            payments.removeIf(p -> p.plotName.equals(plotName));
            if (payments.isEmpty()) {
                pendingPayments.remove(uuidString);
            }
        }
    }
    
    /**
     * Get the currency type from the stored coin type string.
     */
    public static String getCurrencyType(String lightmansCoinType) {
        // Only the presence of a coin type is looked at. A null coin type, which every shop
        // created outside Lightman's Currency has, maps to the loaded mod's currency ("spurs"
        // unless CobbleDollars or Impactor is loaded). Any other value maps to "coins".
        if (lightmansCoinType == null) {
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            return currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS ? "cobbledollars"
                    : currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR ? "dollars" : "spurs";
        }
        // Lightman's Currency coin types are string identifiers
        return "coins";
    }
    
    
    // Helper method to deduct from a team bank
    public static boolean deductFromTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        // Follows the same steps as deductFromLightmansCurrency, with the account taken from
        // TeamBankReference.of(teamID). The first coin entry whose chain can express the amount
        // builds the value, and an empty withdrawal result means failure. coinType is not read.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            Class<?> teamBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            Method ofMethod = teamBankRefClass.getMethod("of", long.class);
            Object teamRef = ofMethod.invoke(null, teamID);
            
            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);
            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for team " + teamID);
                return false;
            }
            
            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                LOGGER.warn("Could not get money view for team " + teamID);
                return false;
            }
            
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);
            
            LOGGER.info("Deducting from team bank: Team " + teamID + " has " + valuesList.size() + " money types");
            
            Object moneyValue = null;
            boolean useEmeralds = false;
            
            if (valuesList.isEmpty()) {
                LOGGER.error("Team " + teamID + " has no money types in bank, cannot deduct");
                return false;
            }
            
            for (Object existingMoney : valuesList) {
                try {
                    Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);
                    LOGGER.info("Checking money type: " + uniqueName + " for team bank");
                    
                    boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");
                    if (useEmeralds && isEmerald || !useEmeralds && !isEmerald) {
                        try {
                            Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                            String chain = (String) getChainMethod.invoke(existingMoney);
                            if (chain == null) {
                                continue;
                            }
                            
                            LOGGER.info("Using chain: " + chain + " for team bank deduction");
                            
                            try {
                                Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                                moneyValue = fromNumberMethod.invoke(null, chain, amount);
                                
                                if (moneyValue != null) {
                                    Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                    boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                    if (!isEmpty) {
                                        LOGGER.info("Successfully created MoneyValue for team bank: " + uniqueName);
                                        break;
                                    } else {
                                        moneyValue = null;
                                    }
                                }
                            } catch (Exception ex) {
                                LOGGER.debug("fromNumber failed for team bank: " + ex.getMessage());
                            }
                        } catch (Exception createEx) {
                            LOGGER.debug("Failed to create MoneyValue for team: " + createEx.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking currency type: " + e.getMessage());
                }
            }
            
            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for team bank deduction");
                return false;
            }
            
            Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
            boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
            if (isEmptyCheck) {
                LOGGER.error("Created empty MoneyValue for team bank");
                return false;
            }
            
            Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
            Method withdrawMethod = bankAccount.getClass().getMethod("withdrawMoney", moneyValueClass);
            Object result = withdrawMethod.invoke(bankAccount, moneyValue);
            
            Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
            boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result);
            if (resultIsEmpty) {
                LOGGER.warn("Could not withdraw " + amount + " from team " + teamID + " bank");
                return false;
            }
            
            LOGGER.info("Successfully deducted " + amount + " from team " + teamID + " bank");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error deducting from team bank " + teamID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    // Helper method to add to a team bank
    public static boolean addToTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        // Unlike the player deposit, the chain is copied from the first entry whatever its name,
        // and 'main' is used for an empty bank. The value is built with CoinValue.fromNumber,
        // falling back to the first entry's own fromNumber. A null or empty remainder from
        // depositMoney means success, and a non-empty one gives false.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            
            Class<?> teamBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            Method ofMethod = teamBankRefClass.getMethod("of", long.class);
            Object teamRef = ofMethod.invoke(null, teamID);
            
            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);
            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for team " + teamID);
                return false;
            }
            
            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);
            if (moneyView == null) {
                LOGGER.warn("Could not get money view for team " + teamID);
                return false;
            }
            
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);
            
            LOGGER.info("Adding to team bank: Team " + teamID + " has " + valuesList.size() + " money types");
            
            // Try to create a single money value for the entire amount
            Object moneyValue = null;
            
            // Default to "main" chain if empty
            String chainName = "main";
            
            // If bank has money types, use the chain from the first one
            if (!valuesList.isEmpty()) {
                // Only the first entry's chain is used, even when that entry is emerald-named.
                Object firstMoney = valuesList.get(0);
                try {
                    Method getChainMethod = firstMoney.getClass().getMethod("getChain");
                    Object chainObj = getChainMethod.invoke(firstMoney);
                    if (chainObj != null) {
                        chainName = chainObj.toString();
                        LOGGER.info("Found existing chain in team bank: " + chainName);
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not get chain from existing money, using default: " + e.getMessage());
                }
            } else {
                LOGGER.info("Team bank is empty, using default chain: " + chainName);
            }
            
            // Create the value with CoinValue.fromNumber(String, long)
            try {
                Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                LOGGER.info("Created MoneyValue using CoinValue.fromNumber for team " + teamID + " with chain " + chainName);
            } catch (Exception e) {
                LOGGER.debug("CoinValue.fromNumber failed: " + e.getMessage());
                
                    // Fallback: try using an existing money value to create a new one with fromNumber
                    if (!valuesList.isEmpty()) {
                        Object sampleMoney = valuesList.get(0);
                        try {
                            Method fromNumberMethod = sampleMoney.getClass().getMethod("fromNumber", String.class, long.class);
                            moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                            LOGGER.info("Created MoneyValue using sample money for team " + teamID);
                        } catch (Exception sampleEx) {
                            LOGGER.error("Could not create MoneyValue for team bank deposit: " + sampleEx.getMessage());
                        }
                    }
            }
            
            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for team bank deposit to team " + teamID);
                return false;
            }
            
            // Check if the MoneyValue is empty
            try {
                // A failure while checking emptiness is only logged at debug level, and the
                // deposit still goes ahead.
                Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                if (isEmpty) {
                    LOGGER.error("Created empty MoneyValue for team bank deposit to team " + teamID);
                    return false;
                }
            } catch (Exception e) {
                LOGGER.debug("Could not check if MoneyValue is empty: " + e.getMessage());
            }
            
            // Deposit the money
            try {
                Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                Object result = depositMethod.invoke(bankAccount, moneyValue);
                
                // depositMoney returns a remainder - if it's not null/empty, some money remained
                if (result == null) {
                    LOGGER.info("Successfully deposited " + amount + " to team " + teamID + " bank (no remainder)");
                    return true;
                } else {
                    Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
                    boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result);
                    if (resultIsEmpty) {
                        LOGGER.info("Successfully deposited " + amount + " to team " + teamID + " bank");
                        return true;
                    } else {
                        LOGGER.warn("Could not deposit all " + amount + " to team " + teamID + " bank, some money remained");
                        return false;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error during deposit operation to team " + teamID + ": " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error depositing to team bank " + teamID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    // ========== BlueMap Commands ==========
    
    // Toggle BlueMap integration on/off
    private static int executeBlueMapToggle(CommandContext<class_2168> context) {
        // Markers are removed before the setting flips, so turning the integration off leaves none
        // behind. When the new state is enabled, every shop's marker is rebuilt and counted, and
        // updateRentalMarker returning false counts as a failure.
        boolean wasEnabled = Config.isBlueMapEnabled();
        
        // If currently enabled, remove all existing markers before toggling off
        if (wasEnabled) {
            try {
                BlueMapMarkerManager.removeAllRentalMarkers();
            } catch (Exception e) {
                LOGGER.debug("Error removing BlueMap markers: {}", e.getMessage());
            }
        }
        
        Config.toggleBlueMap();
        // The manager takes the new setting, so markers follow the toggle.
        BlueMapMarkerManager.initialize();
        boolean newState = Config.isBlueMapEnabled();
        
        if (newState) {
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§6[Flan Rent Admin] §aBlueMap integration is now §bENABLED"), false);
            
            // Recreate all markers
            try {
                class_2168 source = context.getSource();
                class_3218 serverLevel = (source.method_9225() instanceof class_3218) 
                    ? source.method_9225() 
                    : null;
                
                if (serverLevel != null) {
                    // Reset counters before counting to prevent accumulation
                    BlueMapMarkerManager.resetMarkerCounters();
                    
                    // The counts belong to this run only. The reply shows both, so five shops with
                    // one unattached marker report 4 recreated and 1 failed.
                    int count = 0;
                    int failed = 0;
                    for (RentalShopData shop : rentalShops.values()) {
                        try {
                            boolean created = BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
                            if (created) {
                                count++;
                            } else {
                                failed++;
                                LOGGER.warn("BlueMap marker for shop '{}' was not attached to any map during toggle enable", shop.name);
                            }
                        } catch (Exception e) {
                            failed++;
                            LOGGER.debug("Error recreating marker for shop '{}': {}", shop.name, e.getMessage());
                        }
                    }
                    
                    // Log summary
                    BlueMapMarkerManager.logMarkerSummary();
                    int finalCount = count;
                    int finalFailed = failed;
                    context.getSource().method_9226(() -> 
                        class_2561.method_43470("§7  Recreated §f" + finalCount + "§7 rental shop markers (§c" + finalFailed + " failed§7)"), false);
                } else {
                    context.getSource().method_9226(() -> 
                        class_2561.method_43470("§7  Markers will be created for new rental shops"), false);
                }
            } catch (Exception e) {
                LOGGER.debug("Error recreating BlueMap markers: {}", e.getMessage());
                context.getSource().method_9226(() -> 
                    class_2561.method_43470("§7  Markers will be created for new rental shops"), false);
            }
        } else {
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§6[Flan Rent Admin] §cBlueMap integration is now §4DISABLED"), false);
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§7  All BlueMap markers have been removed"), false);
        }
        
        context.getSource().method_9226(() -> 
            class_2561.method_43470("§7  Config saved to: §f" + Config.getConfigFilePath()), false);
        
        return 1;
    }
    
    // Reload all BlueMap markers
    private static int executeBlueMapReload(CommandContext<class_2168> context) {
        // Always clear all existing markers first, regardless of enabled state
        try {
            BlueMapMarkerManager.removeAllRentalMarkers();
        } catch (Exception e) {
            LOGGER.debug("Error removing BlueMap markers: {}", e.getMessage());
        }
        
        // If BlueMap is disabled, just clear markers and return
        if (!Config.isBlueMapEnabled()) {
            // With the integration off, the reply confirms the clear and no markers are rebuilt.
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§6[Flan Rent Admin] §aCleared all BlueMap markers"), false);
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§7  (BlueMap integration is currently disabled)"), false);
            return 1;
        }
        
        try {
            class_2168 source = context.getSource();
            class_3218 serverLevel = (source.method_9225() instanceof class_3218) 
                ? source.method_9225() 
                : null;
            
            if (serverLevel == null) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] This command can only be used on a server!"));
                return 0;
            }
            
            // Remove all existing markers before recreating
            BlueMapMarkerManager.removeAllRentalMarkers();
            
            // Reset counters before counting to prevent accumulation
            BlueMapMarkerManager.resetMarkerCounters();
            
            // Recreate all markers
            int count = 0;
            int failed = 0;
            // Shops are rebuilt in map order. One shop's exception is caught and counted, so the
            // rest still get markers.
            for (RentalShopData shop : rentalShops.values()) {
                try {
                    boolean created = BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
                    if (created) {
                        count++;
                    } else {
                        failed++;
                        LOGGER.warn("BlueMap marker for shop '{}' was not attached to any map during reload", shop.name);
                    }
                } catch (Exception e) {
                    failed++;
                    LOGGER.debug("Error recreating marker for shop '{}': {}", shop.name, e.getMessage());
                }
            }
            
            // Log summary
            BlueMapMarkerManager.logMarkerSummary();
            
            int finalCount = count;
            int finalFailed = failed;
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§6[Flan Rent Admin] §aBlueMap markers reloaded!"), false);
            context.getSource().method_9226(() -> 
                class_2561.method_43470("§7  Recreated §f" + finalCount + "§7 rental shop markers (§c" + finalFailed + " failed§7)"), false);
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Error reloading BlueMap markers: {}", e.getMessage());
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent Admin] Error reloading BlueMap markers: " + e.getMessage()));
            return 0;
        }
    }
    
    // Check BlueMap integration status
    private static int executeBlueMapCheck(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> 
            class_2561.method_43470("§6[Flan Rent Admin] BlueMap Status:"), false);
        
        // Whether BlueMap is present and whether the config switch is on are reported separately,
        // and the two can disagree, for example enabled in the config while BlueMap is not found.
        boolean blueMapFound = BlueMapMarkerManager.isBlueMapAvailable();
        String foundStatus = blueMapFound ? "§aFound" : "§cNot Found";
        context.getSource().method_9226(() -> 
            class_2561.method_43470("§7  BlueMap: " + foundStatus), false);
        
        boolean blueMapEnabled = Config.isBlueMapEnabled();
        String enabledStatus = blueMapEnabled ? "§aEnabled" : "§cDisabled";
        context.getSource().method_9226(() -> 
            class_2561.method_43470("§7  Status: " + enabledStatus), false);
        
        return 1;
    }
}
