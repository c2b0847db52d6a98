/*
 * Registers the /flanrent command tree and carries out each subcommand against the shop map shared
 * through AdminCommands.rentalShops, which is keyed by plot name. Most handlers first find the
 * claim or subclaim at the player's block position. They then scan every shop for the one whose
 * stored position resolves to that same claim, change it, persist through AdminCommands.saveData
 * and notify BlueMapEventListener. Money handling depends on
 * CurrencyModCompat.getLoadedCurrencyMod: Impactor amounts are kept as integer cents, Lightman's
 * coin inputs are scaled by denomination, and other mods take plain whole numbers. Balances and
 * deductions reach CobbleDollars, Impactor and Numismatics through reflection. The bank-routing
 * commands refuse to run unless Lightman's Currency is loaded.
 */
package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.PlayerDefaultBankManager;
import com.example.flan_rent.data.RentTransaction;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.ClaimHelper;
import com.example.flan_rent.util.LightmansCurrencyTeamBankHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles player commands: /flanrent
 * Standard player interface for renting operations
 */
public class PlayerCommands {
    /**
     * Used only by deductFromPlayerBank to log failed or successful withdrawals; the other
     * handlers report problems to the command source instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Builds the create branch first because its shape depends on the loaded currency mod, then
     * attaches it next to the fixed subcommands under the flanrent root. setbank and
     * setdefaultbank use greedyString so that a team name containing spaces is captured whole,
     * while create's arguments are single words each.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Conditionally build create command based on loaded currency mod
        LiteralArgumentBuilder<class_2168> baseCreateCommand = 
            class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                .then(class_2170.method_9244("purchasePrice", StringArgumentType.word())
                .then(class_2170.method_9244("rentCost", StringArgumentType.word())
                .executes(PlayerCommands::executeCreate))));
        
        // Only add currencyType argument if Lightman's Currency is installed
        if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Brigadier merges a child whose name matches an existing one, so this second chain
            // extends the same name, purchasePrice and rentCost path with an optional fourth
            // currencyType word rather than adding a parallel branch. Both ends run executeCreate,
            // which treats a missing currencyType as coins.
            baseCreateCommand = baseCreateCommand.then(
                class_2170.method_9244("name", StringArgumentType.word())
                .then(class_2170.method_9244("purchasePrice", StringArgumentType.word())
                .then(class_2170.method_9244("rentCost", StringArgumentType.word())
                .then(class_2170.method_9244("currencyType", StringArgumentType.word())
                .suggests((context, builder) -> {
                    // These are only tab-completion hints; any other word is still accepted by the
                    // parser and later refused by executeCreate.
                    builder.suggest("coins");
                    builder.suggest("emeralds");
                    return builder.buildFuture();
                })
                .executes(PlayerCommands::executeCreate)))));
        }
        
        // All subcommands hang off one literal root, and none of them carries a permission
        // requirement here, so each handler does its own player, ownership and role checks.
        dispatcher.register(
            class_2170.method_9247("flanrent")
                .then(baseCreateCommand)
                .then(class_2170.method_9247("info")
                    .executes(PlayerCommands::executeInfo))
                .then(class_2170.method_9247("claim")
                    .executes(PlayerCommands::executeClaim))
                .then(class_2170.method_9247("unclaim")
                    .executes(PlayerCommands::executeUnclaim))
                .then(class_2170.method_9247("myplots")
                    .executes(PlayerCommands::executeMyPlots))
                .then(class_2170.method_9247("myrentals")
                    .executes(PlayerCommands::executeMyRentals))
                .then(class_2170.method_9247("history")
                    .executes(PlayerCommands::executeHistory))
                .then(class_2170.method_9247("setbank")
                    .then(class_2170.method_9244("bankName", StringArgumentType.greedyString())
                        .executes(PlayerCommands::executeSetBank)))
                .then(class_2170.method_9247("setdefaultbank")
                    .then(class_2170.method_9244("bankName", StringArgumentType.greedyString())
                        .executes(PlayerCommands::executeSetDefaultBank)))
                .then(class_2170.method_9247("delete")
                    .executes(PlayerCommands::executeDelete))
        );
    }

    /**
     * Parse currency value from user input.
     * 
     * Impactor supports decimal input in whole dollars, but stores values in cents internally.
     * For example, "12.34" => 1234 (cents).
     * Other currency mods require whole numbers; Lightman's coins use denomination suffixes.
     * 
     * @param input The user-provided string (e.g., "500", "12.34", "5g")
     * @param currencyType The currency type ("coins", "emeralds", or null for default mode)
     * @return The numeric value (in internal cents for Impactor)
     * @throws NumberFormatException if the input format is invalid
     */
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // Null or empty input is refused before any trimming. The value is then trimmed and
        // lowercased, so "5G" and " 5g " parse like "5g". A whitespace-only string passes this
        // check and then fails in the branch-specific parse below.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }
        
        // Trim whitespace
        input = input.trim().toLowerCase();
        
        // Check if it's an emerald value (Lightman's Currency only)
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            // Emeralds are counted one-to-one, e.g. "1000" gives 1000. Any suffix such as "10e"
            // makes Long.parseLong fail, and that failure is re-thrown with a message pointing at
            // plain numbers.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Emeralds do not have denominations. Use plain numbers only (e.g., '1000' for 1000 emeralds)");
            }
        }
        
        // For null currencyType - check which currency is loaded to handle parsing
        if (currencyType == null) {
            // executeCreate passes a null currencyType whenever Lightman's Currency is not the
            // loaded mod, so the parse format here is picked by the mod itself.
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            
            if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                try {
                    // The input is read as a decimal dollar amount. For example, "12.34" has scale
                    // 2 and passes the check; movePointRight(2) gives 1234, which is stored as
                    // cents. "500" gives 50000, and "12.345" has scale 3 and is refused. Because
                    // the scale is at most 2, the shift leaves no fraction, so
                    // RoundingMode.UNNECESSARY never throws. longValueExact throws
                    // ArithmeticException for values beyond long range, and the generic catch
                    // below reports that.
                    BigDecimal decimalAmount = new BigDecimal(input);
                    if (decimalAmount.signum() < 0) {
                        throw new NumberFormatException("Currency amount cannot be negative");
                    }
                    if (decimalAmount.scale() > 2) {
                        throw new NumberFormatException("Impactor prices support at most 2 decimal places (e.g., '12.34')");
                    }
                    
                    // Impactor stores in cents internally
                    return decimalAmount.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
                } catch (NumberFormatException e) {
                    // Passes the branch's own messages through unchanged. A malformed string such
                    // as "abc" also lands here, because the BigDecimal constructor throws
                    // NumberFormatException, so its message is shown rather than the money-format
                    // hint below.
                    throw e;
                } catch (Exception e) {
                    // Catches the other failures from the conversion, such as ArithmeticException
                    // from longValueExact, and turns them into the format hint the caller
                    // displays.
                    throw new NumberFormatException("Use money format for Impactor (e.g., '500' or '12.34')");
                }
            }
            
            // Used for CobbleDollars, Numismatics and any other non-Impactor mod. Only whole
            // numbers parse, so "12.34" is refused here.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Use plain numbers only (e.g., '500')");
            }
        }
        
        // Parse coin denomination (for Lightman's Currency coins)
        if ("coins".equalsIgnoreCase(currencyType)) {
            // Must have at least 2 characters: number + denomination
            if (input.length() < 2) {
                // A single character cannot hold both a count and a suffix. For example, "5" alone
                // is refused rather than read as copper.
                throw new NumberFormatException("Coin denomination is required! Use format like '5g' for 5 gold coins, '1d' for 1 diamond coin, etc. Valid denominations: c (copper), i (iron), g (gold), e (emerald), d (diamond), n (netherite)");
            }
            
            // Splits off the last character as the denomination and keeps the rest as the count,
            // e.g. "25g" becomes 'g' and "25". Trimming numberPart lets "5 g" parse as well.
            char coinType = input.charAt(input.length() - 1);
            String numberPart = input.substring(0, input.length() - 1).trim();
            
            long amount;
            try {
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number in currency value: " + numberPart);
            }
            
            // Refuses a negative count such as "-5g" before scaling, so negative prices cannot
            // come from the coins format.
            if (amount < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }
            
            // Lightman's Currency denominations (based on coin value)
            // Copper: 1, Iron: 10, Gold: 100, Emerald: 1000, Diamond: 10000, Netherite: 100000
            long coinValue;
            // Maps the suffix to a multiplier in the smallest unit, e.g. "3d" gives 3 × 10000 =
            // 30000. The table matches denomValues in formatCurrencyDisplay, so a parsed value
            // formats back into the same denominations.
            switch (coinType) {
                case 'c' -> coinValue = 1;           // Copper Coin
                case 'i' -> coinValue = 10;          // Iron Coin
                case 'g' -> coinValue = 100;         // Gold Coin
                case 'e' -> coinValue = 1000;        // Emerald Coin
                case 'd' -> coinValue = 10000;       // Diamond Coin
                case 'n' -> coinValue = 100000;      // Netherite Coin
                default -> throw new NumberFormatException("Unknown coin type '" + coinType + "'. Use: c (copper), i (iron), g (gold), e (emerald), d (diamond), or n (netherite)");
            }
            
            return amount * coinValue;
        }
        
        // Reached for any non-null type other than coins or emeralds. executeCreate only ever
        // passes "coins", "emeralds" or null.
        throw new NumberFormatException("Invalid currency type");
    }
    
    /**
     * Format a numeric value for display in user-friendly format.
     * 
     * @param value The numeric value to format
     * @param currencyType The currency type ("coins", "emeralds", or null for default)
     * @return A formatted string for display to users
     */
    private static String formatCurrencyDisplay(long value, String currencyType) {
        // A null type means the loaded mod decides the label: CobbleDollars and Impactor have
        // their own forms, and every other mod falls through to Spurs. The plural check is value
        // != 1, so 0 gives "0 CobbleDollars".
        if (currencyType == null) {
            // No currency mod specified - use currency-specific name
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                return value + " CobbleDollar" + (value != 1 ? "s" : "");
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                // Impactor values are cents, so 1234 is shown as "$12.34" rather than as a count.
                return formatImpactorMoney(value);
            }
            return value + " Spur" + (value != 1 ? "s" : "");
        }
        
        // Emeralds have a single unit, so no denomination breakdown is made.
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            return value + " Emerald" + (value != 1 ? "s" : "");
        }
        
        // For coins, break down into denominations for clarity
        // Netherite: 100000, Diamond: 10000, Emerald: 1000, Gold: 100, Iron: 10, Copper: 1
        if (value == 0) return "0 Copper Coins";
        
        // Greedy breakdown from the largest coin down. For example, 12345 gives 1 Diamond Coin,
        // leaving 2345; then 2 Emerald Coins, leaving 345; then 3 Gold Coins, 4 Iron Coins and 5
        // Copper Coins.
        StringBuilder result = new StringBuilder();
        long remaining = value;
        
        // The two arrays are parallel and must stay in the same descending order. They also mirror
        // the suffix table in parseCurrencyValue.
        long[] denomValues = {100000, 10000, 1000, 100, 10, 1};
        String[] denomNames = {"Netherite Coin", "Diamond Coin", "Emerald Coin", "Gold Coin", "Iron Coin", "Copper Coin"};
        
        // Tracks whether any part has been written yet, so " + " goes only between parts and never
        // in front of the first one.
        boolean first = true;
        for (int i = 0; i < denomValues.length; i++) {
            if (remaining >= denomValues[i]) {
                long amount = remaining / denomValues[i];
                remaining = remaining % denomValues[i];
                
                if (!first) result.append(" + ");
                result.append(amount).append(" ").append(denomNames[i]);
                // Only counts other than one get an "s", e.g. "1 Gold Coin" but "3 Gold Coins".
                if (amount != 1) result.append("s");
                first = false;
            }
        }
        
        return result.toString();
    }

    /**
     * /flanrent create <name> <purchasePrice> <rentCost> [currencyType]
     * Create a new rental plot (Flan Plot)
     */
    private static int executeCreate(CommandContext<class_2168> context) {
        // Checks run in this order: a player source, a server level, the currency choice, both
        // prices, presence in a claim, ownership of the main claim, hierarchy consistency, a free
        // name and a free claim. The shop is built and registered only after all of them pass.
        // Every refusal returns 0 and leaves the shared map and saved data unchanged.
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");
        
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        // Handlers that touch claims need the server level to resolve Flan claims, so they refuse
        // when the source's world is not one.
        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get currency type if Lightman's Currency is installed
        String currencyType;
        String coinType;
        // Read once and reused for price parsing, the Impactor cents flag and the default-bank
        // routing further down.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // The temporary variables let currencyType and coinType each be assigned exactly once.
        // This keeps them effectively final, and the success-message lambdas at the end capture
        // currencyType.
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            String tempCurrencyType = null;
            String tempCoinType = null;
            // Only parse currencyType argument if Lightman's Currency is installed
            try {
                // In the three-argument form the currencyType argument does not exist. Brigadier's
                // getString then throws IllegalArgumentException, which the catch below turns into
                // the coins default.
                String currencyChoice = StringArgumentType.getString(context, "currencyType");
                if (currencyChoice == null || currencyChoice.isEmpty()) {
                    currencyChoice = "coins"; // Default to coins
                }
                
                if (currencyChoice.equalsIgnoreCase("coins")) {
                    tempCurrencyType = "coins";
                    // A coins shop is tagged with the gold coin identifier. getCurrencyType and
                    // formatShopPriceDisplay later inspect this string to decide how the shop's
                    // amounts are labelled.
                    tempCoinType = "lightmanscurrency:gold_coin"; // Default gold coin
                } else if (currencyChoice.equalsIgnoreCase("emeralds")) {
                    tempCurrencyType = "emeralds";
                    tempCoinType = "lightmanscurrency:emerald_coin";
                } else {
                    // Any other word, such as "gold", is refused before prices are parsed.
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Invalid currency type! Use: coins or emeralds"));
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                // Argument doesn't exist - default to coins
                tempCurrencyType = "coins";
                tempCoinType = "lightmanscurrency:gold_coin";
            }
            currencyType = tempCurrencyType;
            coinType = tempCoinType;
        } else {
            // For other currency mods, currencyType stays null
            currencyType = null;
            // A null currencyType sends parsing and formatting to the loaded-mod path. A null
            // coinType selects the shorter RentalShopData constructor below.
            coinType = null;
        }

        // Parse currency values
        long purchasePrice;
        long rentCost;
        try {
            // Both prices use the same type. For example, coins with "5g" and "1g" give 500 and
            // 100. If either one fails, the message from parseCurrencyValue is appended to the
            // error.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Invalid price format: " + e.getMessage()));
            return 0;
        }

        // Use player's actual location for the shop position
        class_2338 pos = player.method_24515();
        
        // Get the main claim at the player's position
        Claim claim = ClaimHelper.getMainClaim(serverLevel, pos);
        
        // Check if position is in a Flan claim
        if (claim == null) {
            // The main claim at the player's position is looked up first. Even a plot meant for a
            // subclaim requires standing inside some main claim.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must be in a Flan plot to create a rental plot!"));
            return 0;
        }

        // Verify command sender is the owner
        UUID playerUUID = player.method_5667();
        // Ownership is checked against the main claim, so inside a subclaim the owner of the
        // enclosing claim must be the caller. A claim with no owner is refused as well.
        UUID claimOwner = claim.getOwner();
        
        if (claimOwner == null || !claimOwner.equals(playerUUID)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must own this Flan plot to create a rental plot!"));
            return 0;
        }

        // Get the claim/subclaim (could be either)
        Claim claimAtPlayerPos = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        // claimAtPlayerPos differs from the main claim only when the position lies inside a
        // subclaim, and that difference decides the hierarchy level of the new plot.
        boolean creatingSubclaim = !claimAtPlayerPos.equals(claim); // true if we're in a subclaim
        
        // Enforce consistency: all rentals must be subclaims OR all rentals must be main claims
        RentalShopData shop;
        // Only shops on the same main claim are compared. For example, an existing plot on the
        // main claim itself gives existingShopIsSubclaim false; creating one in a subclaim gives
        // creatingSubclaim true, so the request is refused. Each existing shop costs two claim
        // lookups.
        for (RentalShopData existingShop : AdminCommands.rentalShops.values()) {
            Claim existingClaimObj = ClaimHelper.getClaimOrSubclaim(serverLevel, existingShop.getPosition());
            if (existingClaimObj != null) {
                Claim mainClaim = ClaimHelper.getMainClaim(serverLevel, existingShop.getPosition());
                if (mainClaim != null && mainClaim.equals(claim)) {
                    // This shop is on the same main claim as the new shop
                    // Check if it's also a subclaim
                    boolean existingShopIsSubclaim = !existingClaimObj.equals(claim);
                    
                    // If creating subclaim but existing shop is main claim OR vice versa, deny
                    if (creatingSubclaim != existingShopIsSubclaim) {
                        context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You cannot mix rental plots at different hierarchy levels! Either all rentals must be in the main claim, or all in subclaims."));
                        return 0;
                    }
                }
            }
        }

        // Check for duplicate shops using name
        if (AdminCommands.rentalShops.containsKey(shopName)) {
            // Names are the keys of the shared map, so without this check the put below would
            // silently replace the existing plot of that name.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }

        // Check if shop already exists at this location
        for (RentalShopData existingShop : AdminCommands.rentalShops.values()) {
            // Allows one rental per claim or subclaim. Each shop's stored position is resolved to
            // its current claim and compared with the claim the player stands in.
            Claim existingClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, existingShop.getPosition());
            if (existingClaim != null && existingClaim.equals(claimAtPlayerPos)) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create the shop data with creation date
        if (coinType != null) {
            // The constructor that takes a coin identifier is used only when the Lightman's branch
            // supplied one.
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }
        // Impactor stores internally in cents and does not need conversion from whole dollars.
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            // Prices parsed while Impactor is loaded are already in cents, so the new shop is
            // marked as such from the start.
            shop.impactorCentsMigrated = true;
        }
        shop.dimension = serverLevel.method_27983().method_29177().toString();
        shop.setAdminClaimed(false); // Player-created shops are not admin-claimed
        shop.setShopCreator(playerUUID); // Record the shop creator for deletion tracking
        
        // Set up the rent destination from the player's default bank, if any
        String defaultBank = PlayerDefaultBankManager.getDefaultBank(playerUUID);
        // The default bank is stored as a name and resolved here, at creation time. A name that no
        // longer resolves, a missing server, no default bank or a non-Lightman's mod all lead to
        // the creator's own UUID with team ID -1.
        if (defaultBank != null && currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            MinecraftServer server = context.getSource().method_9211();
            if (server != null) {
                LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
                        LightmansCurrencyTeamBankHelper.lookupBankAccount(defaultBank, server);
                if (bankAccount != null) {
                    // Handle targetBankAccount (team or player)
                    if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
                        // A team has no player UUID, so a name-based UUID is made from "team:"
                        // plus the ID. For example, team 7 always yields the UUID of "team:7", and
                        // repeated runs give the same target. The raw ID is also kept, and
                        // formatBankAccountDisplay checks it first.
                        long teamID = (Long) bankAccount.value;
                        shop.setTargetBankAccount(UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8)));
                        // Also set the team ID so payments are directed to the team bank (not player)
                        shop.lightmansCurrencyTeamID = teamID;
                    } else {
                        // For a player account the lookup's value is that player's UUID, which may
                        // differ from the creator's.
                        shop.setTargetBankAccount((UUID) bankAccount.value);
                        shop.lightmansCurrencyTeamID = -1; // Clear any previous team ID
                    }
                } else {
                    // Default to player account if lookup fails
                    shop.setTargetBankAccount(playerUUID);
                    // -1 marks "no team". formatBankAccountDisplay only treats non-negative IDs as
                    // teams.
                    shop.lightmansCurrencyTeamID = -1;
                }
            } else {
                shop.setTargetBankAccount(playerUUID);
                shop.lightmansCurrencyTeamID = -1;
            }
        } else {
            // Default to player account
            shop.setTargetBankAccount(playerUUID);
            shop.lightmansCurrencyTeamID = -1;
        }

        // Register the shop with a descriptive name
        AdminCommands.rentalShops.put(shopName, shop);
        // Saved right after the put, so the persisted data includes the new shop before the map
        // marker is added.
        AdminCommands.saveData(serverLevel);
        
        // Add shop to BlueMap
        BlueMapEventListener.onShopCreated(shop, serverLevel);

        // Display creation info
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aSuccessfully created rental plot '" + shopName + "'!"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aRent will be collected to your account."), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §7Location: §f" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()), false);
        // Shows the raw stored number next to its formatted form. For example, coins 500 prints
        // "500 (5 Gold Coins)", and Impactor 1234 prints "1234 ($12.34)".
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §7Purchase Price: §e" + purchasePrice + " §f(" + formatCurrencyDisplay(purchasePrice, currencyType) + ")"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §7Rent Cost: §e" + rentCost + " §f(" + formatCurrencyDisplay(rentCost, currencyType) + ")"), false);

        // Returns 1 on success and 0 on every refusal above, which is the result Brigadier reports
        // for the command.
        return 1;
    }

    /**
     * /flanrent info
     * Show the rental plot info for the Flan plot you're standing in
     */
    private static int executeInfo(CommandContext<class_2168> context) {
        // Looks up the plot in the exact claim or subclaim the player stands in and prints its
        // details, bank routing and payment state. No ownership check is made, so any player
        // inside the plot can view it.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        // Same level check as the other claim-based handlers: Flan claims are resolved against the
        // server level.
        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get the player's current position
        class_2338 playerPos = player.method_24515();
        
        
        // Get the claim or subclaim at the player's position (the actual Flan plot)
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        // The exact claim or subclaim is used here, not the main claim, so a subclaim plot is
        // found only while standing inside that subclaim.
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }
        
        // Get the shop using the claim with .equals() comparison
        RentalShopData shop = null;
        // Linear scan of all shops, resolving each stored position to its claim. The first shop
        // whose claim equals the player's claim wins, and create's one-rental-per-claim check
        // means at most one is expected to match.
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // The owner is shown as the raw UUID string. A claim without an owner is labelled as an
        // admin claim.
        String plotOwnerName = claim.getOwner() != null ? claim.getOwner().toString() : "Admin Claim";
        String formattedDate = shop.getFormattedCreatedDate();
        // shop is reassigned in the search loop, so it is not effectively final. This copy is what
        // the message lambdas below capture.
        RentalShopData finalShop = shop;
        String shopName = finalShop.name;
        String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        
        // Determine if this is a subclaim
        boolean isSubclaim = ClaimHelper.isInSubclaim(serverLevel, finalShop.getPosition());
        // The subclaim label comes from the shop's stored position, not the player's current
        // position.
        String claimType = isSubclaim ? "§bSubclaim" : "§dMain Claim";
        
        // Display shop information
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §6--- Rental Plot Info ---"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Name: §f" + shopName), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Type: " + shopType), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Claim Type: " + claimType), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Owner: §f" + plotOwnerName), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        // Prices go through formatShopPriceDisplay, so Impactor cents print as dollars and
        // Lightman's coins use that mod's own formatting.
        context.getSource().method_9226(() -> class_2561.method_43470("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Created: §f" + formattedDate), false);
        
        // Display bank account information
        MinecraftServer server = context.getSource().method_9211();
        context.getSource().method_9226(() -> class_2561.method_43470("§6--- Bank Accounts ---"), false);
        // The server is passed so that target and creator UUIDs can be shown as names when those
        // players are online.
        context.getSource().method_9226(() -> class_2561.method_43470("§7Landlord's Bank: " + formatBankAccountDisplay(finalShop, server)), false);
        if (finalShop.renterName != null) {
            // The renter's line shows only the renter's name. A team source stored in renterTeamID
            // is not looked up here.
            context.getSource().method_9226(() -> class_2561.method_43470("§7Renter's Bank: §a[Player] " + finalShop.renterName), false);
        }
        
        // Display rent payment information
        if (finalShop.renterName != null) {
            // Payment details appear only while the plot has a renter, since due dates and missed
            // payments come from the renter's record on the shop.
            context.getSource().method_9226(() -> class_2561.method_43470("§6--- Rent Payment Info ---"), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            context.getSource().method_9226(() -> class_2561.method_43470("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);
            
            if (finalShop.isBehindOnPayments()) {
                // Both the behind-on-payments state and the missed count are derived inside
                // RentalShopData; this method only displays them.
                context.getSource().method_9226(() -> class_2561.method_43470("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().method_9226(() -> class_2561.method_43470("§a§lBehind on Payments: No"), false);
            }
        }

        return 1;
    }

    /**
     * /flanrent claim
     * Claim the rental plot in the current claim (purchasing it and adding player as plot-owner)
     */
    private static int executeClaim(CommandContext<class_2168> context) {
        // Order: find the plot, require it to be vacant, refuse the claim owner, check the
        // balance, deduct the purchase price, set the renter, record a PURCHASE transaction, add
        // the player to the claim as Co-Owner, save and update the map. The money is taken before
        // any shop or claim state changes.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        class_2338 playerPos = player.method_24515();
        
        // Get the Flan claim
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        // Find the rental shop in this claim using .equals()
        RentalShopData shop = null;
        
        // Same exact-claim scan as info, so the player must stand in the specific claim or
        // subclaim the plot was created in.
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Verify plot isn't claimed
        if (shop.renterUUID != null) {
            // Only one renter is allowed at a time; a second player is refused until the current
            // renter unclaims.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This plot has already been claimed by " + shop.renterName + "!"));
            return 0;
        }

        // Verify player is not the landlord
        UUID playerUUID = player.method_5667();
        // The owner of the claim at the position is compared with the caller. A claim with no
        // owner matches nobody, so any player may claim it.
        UUID claimOwner = claim.getOwner();
        if (claimOwner != null && claimOwner.equals(playerUUID)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You cannot claim your own plot!"));
            return 0;
        }

        // Check if player has enough money
        long playerBalance = getPlayerBankBalance(player);
        // Balance and price are in the same units: cents for Impactor and raw counts otherwise.
        // getPlayerBankBalance can throw a RuntimeException on reflection failures, and that
        // exception ends the command.
        if (playerBalance < shop.purchasePrice) {
            String currencyName = getCurrencyUnitName();
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You don't have enough " + currencyName + "! Required: " + shop.purchasePrice + ", You have: " + playerBalance));
            return 0;
        }

        // Deduct the purchase price
        if (!deductFromPlayerBank(player, shop.purchasePrice)) {
            // The deduction can still fail after the balance check passes. In that case nothing
            // else has been changed yet.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Failed to deduct purchase price from your bank. Please try again."));
            return 0;
        }

        // Claim the plot
        shop.setRenter(playerUUID, player.method_5477().getString());
        // The stored currency string, such as "coins", "emeralds" or "dollars", is what
        // executeHistory later uses to decide how the amount is shown.
        String currency = getCurrencyType(shop.lightmansCoinType);
        shop.recordTransaction(playerUUID, player.method_5477().getString(), shop.purchasePrice, "PURCHASE", currency);

        // Add player as plot-owner in the Flan claim
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);

        // Saved after the renter, the transaction and the claim group have all been set, so the
        // persisted state reflects the whole purchase.
        AdminCommands.saveData(serverLevel);
        
        // Update BlueMap - plot is now rented
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

        // Effectively final copy for the message lambdas, because shop is reassigned in the search
        // loop.
        RentalShopData finalShop = shop;
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aSuccessfully claimed rental plot '" + finalShop.name + "'!"), false);
        // The raw stored amount is printed with the mod's unit name.
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aDeducted §e" + finalShop.purchasePrice + " §f" + getCurrencyUnitName() + " from your account."), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aYou have been added as a co-owner of this plot."), false);

        return 1;
    }

    /**
     * /flanrent unclaim
     * Surrender the claim of a rental plot (renter only)
     */
    private static int executeUnclaim(CommandContext<class_2168> context) {
        // Lets the current renter give up the plot. The player is removed from the claim group
        // before the renter fields are cleared, and no money moves. Only the renter may do this:
        // the landlord and other players are refused.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        class_2338 playerPos = player.method_24515();
        
        // Get the Flan claim
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        // Find the rental shop in this claim using .equals()
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Verify plot is claimed
        if (shop.renterUUID == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This plot is not claimed!"));
            return 0;
        }

        // Verify player is the renter
        UUID playerUUID = player.method_5667();
        // The earlier check guarantees the stored renter UUID is non-null, so equals runs directly
        // on it.
        if (!shop.getRenterUUID().equals(playerUUID)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You are not the renter of this plot!"));
            return 0;
        }

        // Remove player as plot-owner from Flan claim
        claim.setPlayerGroup(playerUUID, null, false);

        // Unclaim the plot
        shop.clearRenter();

        // Saved only after both the claim membership and the renter fields have changed.
        AdminCommands.saveData(serverLevel);
        
        // Update BlueMap - plot is now vacant
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

        // Copy for the message lambdas, for the same reason as in claim.
        RentalShopData finalShop = shop;
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aSuccessfully unclaimed rental plot '" + finalShop.name + "'!"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aYou have been removed as a co-owner of this plot."), false);

        return 1;
    }

    /**
     * /flanrent myplots
     * Lists all rental plots the player is currently renting (co-owner)
     */
    private static int executeMyPlots(CommandContext<class_2168> context) {
        // Needs no world or claim lookup: it scans every shop in the shared map, across all
        // dimensions, for the caller's UUID as renter.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.method_5667();
        List<RentalShopData> playerShops = new ArrayList<>();
        
        // Find all shops where player is the renter
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Vacant shops return a null renter UUID, which is why it is tested before equals.
            if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(playerUUID)) {
                playerShops.add(shop);
            }
        }

        // An empty result is informational and returns 1, unlike history, which reports no entries
        // as an error and returns 0.
        if (playerShops.isEmpty()) {
            context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] You have not claimed any rental shops."), false);
            return 1;
        }

        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §6--- Your Claimed Plots ---"), false);
        for (RentalShopData shop : playerShops) {
            class_2338 pos = shop.getPosition();
            // The status is fixed, because the list holds only shops rented by the caller.
            String statusShort = "§a[RENTING]";
            String hoverStatus = "§aRenting this shop";
            // Amounts here are the raw stored numbers with the mod's unit name, so Impactor prices
            // appear as cent counts.
            String hoverDetails = "§7Purchase Price: §e" + shop.purchasePrice + " §f" + getCurrencyUnitName() + "\n§7Rent Cost: §e" + shop.rentCost + " §f" + getCurrencyUnitName() + "/day";
            // Each entry is one line with the name, status and coordinates; the price details go
            // into the hover text.
            class_2561 shopComponent = class_2561.method_43470("§b  • " + shop.name + " " + statusShort + " §7at (" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + ")")
                .method_27694(style -> style.method_10949(new class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470(hoverStatus + "\n" + hoverDetails)
                )));
            // shopComponent is a new local on each iteration, so each lambda captures its own
            // entry.
            context.getSource().method_9226(() -> shopComponent, false);
        }

        return 1;
    }

    /**
     * /flanrent myrentals
     * Lists all rental plots the player owns (landlord)
     */
    private static int executeMyRentals(CommandContext<class_2168> context) {
        // Lists plots by the current owner of the claim at each shop's position, not by the stored
        // creator. A plot therefore follows the claim if its ownership changes.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        UUID playerUUID = player.method_5667();
        List<RentalShopData> ownedShops = new ArrayList<>();
        
        // Find all shops where player is the Flan claim owner
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            // Claims with no owner are skipped, so admin claims never appear here.
            if (shopClaim != null && shopClaim.getOwner() != null && shopClaim.getOwner().equals(playerUUID)) {
                ownedShops.add(shop);
            }
        }

        if (ownedShops.isEmpty()) {
            context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] You do not own any rental plots."), false);
            return 1;
        }

        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §6--- Your Rental Plots ---"), false);
        for (RentalShopData shop : ownedShops) {
            class_2338 pos = shop.getPosition();
            // Vacancy is judged by the renter UUID alone; the full status goes into the hover text
            // and a short tag into the line.
            String rentalStatus = shop.getRenterUUID() != null ? "§a✓ Rented by " + shop.renterName : "§cVacant";
            String rentalStatusShort = shop.getRenterUUID() != null ? "§a[RENTED]" : "§c[VACANT]";
            class_2561 propertyComponent = class_2561.method_43470("§7  • " + shop.name + " " + rentalStatusShort + " §7at (" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + ")")
                .method_27694(style -> style.method_10949(new class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470(rentalStatus + "\n§7Rent: §e" + shop.rentCost + " §f" + getCurrencyUnitName() + "/day")
                )));
            context.getSource().method_9226(() -> propertyComponent, false);
        }

        return 1;
    }

    /**
     * Get the player's bank balance in the loaded currency mod.
     */
    private static long getPlayerBankBalance(class_3222 player) {
        // Returns the balance in the same units as shop prices: cents for Impactor, raw counts
        // otherwise. A missing account or data gives 0, while reflection failures throw a
        // RuntimeException to the caller.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Lightman's balance is always read with the "coins" key, whatever coin type the shop
            // was created with.
            return AdminCommands.getLightmansCurrencyCoreBalance(player.method_5667(), "coins");
        }

        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // Access CobbleDollars via reflection
            try {
                // CobbleDollars is reached through reflection on its player interface, so this
                // class has no compile-time dependency on that mod. A null balance reads as 0.
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                java.lang.reflect.Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                BigInteger balance = (BigInteger) getMethod.invoke(player);
                return balance != null ? balance.longValue() : 0;
            } catch (Exception e) {
                throw new RuntimeException("Error accessing CobbleDollars balance: " + e.getMessage());
            }
        }

        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            try {
                // The Impactor API is loaded through the thread's context class loader. The chain
                // instance → currencies → primary gives the primary currency, and a null at any
                // step returns 0.
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                Class<?> economyServiceClass = contextLoader.loadClass("net.impactdev.impactor.api.economy.EconomyService");
                java.lang.reflect.Method instanceMethod = economyServiceClass.getMethod("instance");
                Object economyService = instanceMethod.invoke(null);
                if (economyService == null) {
                    return 0;
                }

                java.lang.reflect.Method currenciesMethod = economyService.getClass().getMethod("currencies");
                Object currencyProvider = currenciesMethod.invoke(economyService);
                if (currencyProvider == null) {
                    return 0;
                }

                java.lang.reflect.Method primaryMethod = currencyProvider.getClass().getMethod("primary");
                Object currency = primaryMethod.invoke(currencyProvider);
                if (currency == null) {
                    return 0;
                }

                java.lang.reflect.Method accountMethod = null;
                // The account method is found by scanning rather than by getMethod, because its
                // currency parameter type is not known here. The first "account" overload taking a
                // UUID second, and a first parameter that accepts the currency object, is used.
                for (java.lang.reflect.Method method : economyServiceClass.getMethods()) {
                    if (!"account".equals(method.getName())) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length == 2
                            && params[1] == UUID.class
                            && params[0].isAssignableFrom(currency.getClass())) {
                        accountMethod = method;
                        break;
                    }
                }

                if (accountMethod == null) {
                    return 0;
                }

                // Impactor returns a CompletableFuture; join blocks the calling thread until the
                // account is available. Any other return type yields 0.
                Object accountFuture = accountMethod.invoke(economyService, currency, player.method_5667());
                if (!(accountFuture instanceof CompletableFuture<?> future)) {
                    return 0;
                }

                Object account = future.join();
                if (account == null) {
                    return 0;
                }

                java.lang.reflect.Method balanceMethod = account.getClass().getMethod("balance");
                Object balance = balanceMethod.invoke(account);
                // The balance is a BigDecimal in dollars and is converted to cents to match stored
                // prices. For example, 12.345 becomes 1234.5 and rounds HALF_UP to 1235.
                if (!(balance instanceof BigDecimal amount)) {
                    return 0;
                }

                // Convert the dollar balance to integer cents
                return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
            } catch (Exception e) {
                throw new RuntimeException("Error accessing Impactor balance: " + e.getMessage());
            }
        }
        
        // Default to Create: Numismatics
        try {
            // Load the BankSavedData class
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            // Reached for any mod not handled above, not only Numismatics. The saved bank data is
            // loaded for the server, and a missing data object or player account reads as 0.
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            // Get the load method: load(MinecraftServer server)
            java.lang.reflect.Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, player.method_5682());
            
            if (bankSavedDataInstance == null) {
                return 0;
            }
            
            // Get the accounts map: getAccounts() returns Map<UUID, BankAccount>
            java.lang.reflect.Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            // Get the player's account
            Object playerAccount = accountsMap.get(player.method_5667());
            if (playerAccount == null) {
                return 0;
            }
            
            // Get the balance from the BankAccount: getBalance() returns int
            java.lang.reflect.Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            // getBalance returns a boxed Integer, which is widened to long to match the other
            // paths.
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);
            return balance != null ? balance.longValue() : 0;
        } catch (ClassNotFoundException e) {
            // A missing Numismatics class gets its own message. Every other reflection error is
            // wrapped with the underlying message instead.
            throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
        } catch (Exception e) {
            throw new RuntimeException("Error accessing Numismatics bank data: " + e.getMessage());
        }
    }

    /**
     * Deducts money from the player's bank account.
     * 
     * @return true if successful, false if insufficient funds or error
     */
    private static boolean deductFromPlayerBank(class_3222 player, long amount) {
        // Returns true only when money was actually removed. CobbleDollars and Numismatics are
        // handled here through reflection, and Impactor and Lightman's are handed to
        // AdminCommands.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // Deduct from CobbleDollars via reflection
            try {
                // Get current balance first
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                java.lang.reflect.Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                BigInteger balance = (BigInteger) getMethod.invoke(player);
                
                // A missing or too-small balance returns false before any write, so the player's
                // balance is unchanged.
                if (balance == null || balance.compareTo(BigInteger.valueOf(amount)) < 0) {
                    return false;  // Insufficient funds
                }
                
                // Subtract the amount
                BigInteger newBalance = balance.subtract(BigInteger.valueOf(amount));
                
                // Set the new balance
                java.lang.reflect.Method setMethod = cdPlayerInterface.getMethod("cobbleDollars$setCobbleDollars", BigInteger.class);
                // The new balance is set first, and then the mod's account update extension is
                // called for the same player.
                setMethod.invoke(player, newBalance);
                
                // Update account via extension function
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                java.lang.reflect.Method updateMethod = playerExtClass.getMethod("updateCobbleDollarsAccount", class_3222.class);
                updateMethod.invoke(null, player);
                
                return true;
            } catch (Exception e) {
                LOGGER.error("Error deducting CobbleDollars from player {}: {}", player.method_5667(), e.getMessage());
                return false;
            }
        }

        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR
                || currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Impactor and Lightman's both go through AdminCommands.deductFromPlayerBank with the
            // server and player UUID. For Impactor the amount is in cents, as stored on the shop.
            return AdminCommands.deductFromPlayerBank(player.method_5682(), player.method_5667(), amount, null);
        }
        
        // Default to Create: Numismatics
        try {
            // Load the BankSavedData class
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            // Like the balance lookup, this path runs for every mod not matched above.
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            // Get the load method: load(MinecraftServer server)
            java.lang.reflect.Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, player.method_5682());
            
            if (bankSavedDataInstance == null) {
                LOGGER.warn("Bank data not yet initialized for player {}", player.method_5667());
                return false;
            }
            
            // Get the accounts map: getAccounts() returns Map<UUID, BankAccount>
            java.lang.reflect.Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            // Get the player's account
            Object playerAccount = accountsMap.get(player.method_5667());
            if (playerAccount == null) {
                LOGGER.warn("Player {} has no bank account", player.method_5667());
                return false;
            }
            
            // Call deduct(int amount) on the player's account
            java.lang.reflect.Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            // The Numismatics deduct method takes an int, so the long amount is narrowed with a
            // cast. The method's boolean result becomes this method's result.
            boolean success = (boolean) deductMethod.invoke(playerAccount, (int) amount);
            
            // If successful, mark dirty so it syncs
            if (success) {
                // The bank data is marked dirty only after a successful deduction, so the change
                // is saved; a failed deduct leaves it untouched.
                java.lang.reflect.Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                setDirtyMethod.invoke(bankSavedDataInstance);
                LOGGER.info("Successfully deducted {} from player {}'s bank", amount, player.method_5667());
            }
            
            return success;
        } catch (ClassNotFoundException e) {
            LOGGER.error("Numismatics is not installed: {}", e.getMessage());
            // A missing class is thrown as a RuntimeException, while the other failures below only
            // return false.
            throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
        } catch (Exception e) {
            // Logged with the stack trace, then reported as a failed deduction, which the caller
            // shows as a retry message.
            LOGGER.error("Error deducting from bank for player {}: {}", player.method_5667(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Shows the player's transaction history across all shops.
     */
    private static int executeHistory(CommandContext<class_2168> context) {
        // History is gathered from the transactions held on each shop in the map. Transactions
        // belonging to a deleted shop no longer appear, because that shop is no longer iterated.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.method_5667();
        List<RentTransaction> allTransactions = new ArrayList<>();

        // Collect the player's transactions from all shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            allTransactions.addAll(shop.getPlayerTransactions(playerUUID));
        }

        // Unlike myplots and myrentals, an empty result is treated as an error and returns 0.
        if (allTransactions.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You have no transaction history!"));
            return 0;
        }

        // Sort by timestamp descending (newest first)
        allTransactions.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));

        // The list has already been sorted with b before a in the comparator, so the newest
        // timestamp comes first.
        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §6--- Your Rent History ---"), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§7Most recent first:"), false);

        for (RentTransaction transaction : allTransactions) {
            // Only the "CHARGE" type is shown in red; PURCHASE and any other type use green.
            String typeColor = "CHARGE".equals(transaction.type) ? "§c" : "§a"; // Red for charges, green otherwise
            String typeSymbol = "CHARGE".equals(transaction.type) ? "💸" : "💰";
            String shopName = transaction.shopName;
            long amount = transaction.amount;
            String time = transaction.getFormattedTimestamp();
            // Transactions with no currency recorded are treated as spurs.
            String currency = transaction.currency != null ? transaction.currency : "spurs";
            // "dollars" marks Impactor cents, so 1234 shows as "$12.34". Any other currency shows
            // the count plus a label, e.g. "500 Coins".
            String amountDisplay = "dollars".equalsIgnoreCase(currency)
                ? formatImpactorMoney(amount)
                : amount + " " + formatCurrencyDisplay(currency);

            // Each entry is one line: type, shop name, amount and time, separated by bars.
            String line = "  " + typeColor + typeSymbol + " " + transaction.type + " §7| §f" + shopName + " §7| §e" + amountDisplay + " §7| §8" + time;
            context.getSource().method_9226(() -> class_2561.method_43470(line), false);
        }

        context.getSource().method_9226(() -> class_2561.method_43470("§6--- End of History ---"), false);
        return 1;
    }

    /**
     * Formats a stored price for the info display. The loaded mod is checked first, then, under
     * Lightman's, the shop's coin identifier. Coin shops use Lightman's own CoinValue formatting
     * through reflection, falling back to "<n> Coins".
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Both identifiers set by create, gold_coin and emerald_coin, contain "coin". The
            // emerald branch below is therefore reached only when the stored type is null or lacks
            // that substring.
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                try {
                    // Use Lightman's Currency built-in formatting via reflection
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    
                    // Use static method fromNumber(String chainData, long numericValue) to create a formatted value
                    java.lang.reflect.Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // The static fromNumber is called with the chain name "main" and the raw
                    // stored price; getString on the result gives the display text.
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    
                    // Get the formatted string
                    if (formattedMoneyValue != null) {
                        java.lang.reflect.Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        // A null or empty result falls through to the plain fallback instead of
                        // printing nothing.
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Fall back to simple display if formatting fails
                }
                // Fallback for Lightman's with coin
                return price + " Coins";
            } else {
                // The plain emerald label, used only when the stored coin identifier is null or
                // lacks "coin".
                return price + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return price + " Spurs";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return price + " CobbleDollars";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return formatImpactorMoney(price);
        } else {
            // With no recognised mod the price is shown with a generic unit label.
            return price + " Currency";
        }
    }

    /**
     * Turns a shop's coin identifier into the currency string stored on transactions. For example,
     * "lightmanscurrency:emerald_coin" gives "emeralds" and "lightmanscurrency:gold_coin" gives
     * "coins". A null identifier is mapped by the loaded mod instead.
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // If lightmansCoinType is null, the currency comes from the loaded non-Lightman's mod
        if (lightmansCoinType == null) {
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                return "cobbledollars";
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                return "dollars";
            }
            return "spurs";
        }
        
        // For Lightman's Currency, determine based on coin type
        if (lightmansCoinType.contains("emerald")) {
            return "emeralds";
        }
        return "coins";
    }

    /**
     * Label-only overload used by history. A null currency uses the loaded mod's unit name, and an
     * unknown string is returned as it stands.
     */
    private static String formatCurrencyDisplay(String currency) {
        if (currency == null) return getCurrencyUnitName();
        return switch(currency.toLowerCase()) {
            case "coins" -> "Coins";
            case "emeralds" -> "Emeralds";
            case "spurs" -> "Spurs";
            case "cobbledollars" -> "CobbleDollars";
            case "dollars" -> "Dollars";
            default -> currency;
        };
    }

    /**
     * Locale.US fixes the decimal point regardless of server locale. For example, 1234 gives
     * "$12.34" and 5 gives "$0.05".
     */
    private static String formatImpactorMoney(long amount) {
        return String.format(Locale.US, "$%.2f", amount / 100.0);
    }

    /**
     * Plain unit label used in claim messages and in the myplots and myrentals hover text.
     */
    private static String getCurrencyUnitName() {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        return switch (currencyMod) {
            case LIGHTMANS_CURRENCY -> "Coins";
            case CREATE_NUMISMATICS -> "Spurs";
            case COBBLEDOLLARS -> "CobbleDollars";
            case IMPACTOR -> "Dollars";
            default -> "Currency";
        };
    }

    /**
     * Formats the landlord's bank account for /flanrent info.
     * Shows the configured target account (or landlord if none set).
     */
    private static String formatBankAccountDisplay(RentalShopData shop, MinecraftServer server) {
        // Check for team ID first
        if (shop.lightmansCurrencyTeamID >= 0) {
            // The team ID takes precedence, then the configured target UUID, then the shop
            // creator. A team that cannot be found falls through to the target UUID, which for
            // team banks is the name-based UUID string.
            try {
                TeamAPI teamAPI = TeamAPI.getApi();
                ITeam team = teamAPI.GetTeam(false, shop.lightmansCurrencyTeamID);
                if (team != null) {
                    return "§b[Team] " + team.getName();
                }
            } catch (Exception e) {
                // If the team API call throws, the raw team ID is shown instead of a name.
                return "§b[Team] ID: " + shop.lightmansCurrencyTeamID;
            }
        }
        
        // Check for configured target bank account
        if (shop.targetBankAccountUUID != null && !shop.targetBankAccountUUID.isEmpty()) {
            try {
                // Shows an online player's name. An offline player, or a stored string that is not
                // a UUID, falls back to the raw stored value.
                UUID playerUUID = UUID.fromString(shop.targetBankAccountUUID);
                class_3222 player = server.method_3760().method_14602(playerUUID);
                if (player != null) {
                    return "§a[Player] " + player.method_5477().getString();
                } else {
                    return "§a[Player] " + shop.targetBankAccountUUID;
                }
            } catch (Exception e) {
                return "§a[Player] " + shop.targetBankAccountUUID;
            }
        }
        
        // Default to landlord if no account configured
        if (shop.shopCreatorUUID != null && !shop.shopCreatorUUID.isEmpty()) {
            // With no target configured, the shop creator is shown as the receiver.
            try {
                UUID landlordUUID = UUID.fromString(shop.shopCreatorUUID);
                class_3222 landlord = server.method_3760().method_14602(landlordUUID);
                if (landlord != null) {
                    return "§a[Player] " + landlord.method_5477().getString();
                } else {
                    return "§a[Player] " + shop.shopCreatorUUID;
                }
            } catch (Exception e) {
                return "§a[Player] " + shop.shopCreatorUUID;
            }
        }
        // Reached only when the team ID is negative and both UUID strings are null or empty.
        return "§cNone (not configured)";
    }

    /**
     * Set the supplied bank account for a plot.
     * Can be used by the landlord OR the renter.
     * Usage: /flanrent setbank <player name | team name>
     */
    private static int executeSetBank(CommandContext<class_2168> context) {
        // Lets the landlord set where rent goes, or the renter set where it is taken from. Order:
        // require Lightman's, resolve the name, find the plot, check the role, then apply a team
        // or player account. The shop is saved before the confirmation.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        // Check that Lightman's Currency is installed (needed for bank lookups)
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Bank names are resolved through Lightman's Currency, so no other mod is supported
            // here.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Bank accounts are only supported with Lightman's Currency!"));
            return 0;
        }

        // The greedy argument takes the rest of the line, so a name like "My Team" arrives whole.
        String bankName = StringArgumentType.getString(context, "bankName");

        class_2338 pos = player.method_24515();
        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218
            ? context.getSource().method_9225()
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        MinecraftServer server = context.getSource().method_9211();
        
        // Lookup the bank account by name
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
            LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);
        // The name is resolved before the plot is located, so an unknown name is refused even
        // outside a plot.
        if (bankAccount == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)"));
            return 0;
        }

        // Find the claim and shop using .equals()
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must be in a Flan plot to set a bank account!"));
            return 0;
        }

        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Verify player is either the landlord or the renter
        UUID playerUUID = player.method_5667();
        UUID renterUUID = shop.getRenterUUID();
        boolean isRenter = renterUUID != null && renterUUID.equals(playerUUID);
        // The landlord is the stored shop creator, not the claim owner. A shop with no creator,
        // such as an admin shop, has no landlord for this command.
        boolean isLandlord = shop.shopCreatorUUID != null && UUID.fromString(shop.shopCreatorUUID).equals(playerUUID);

        // When a player is both renter and landlord, every branch below treats them as the renter.
        if (!isRenter && !isLandlord) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must be the landlord or renter of this plot!"));
            return 0;
        }

        // If team bank, validate player's permissions
        String bankDescription;
        if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
            // For team accounts the lookup's value is the numeric team ID.
            long teamID = (Long) bankAccount.value;
            if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Lightman's Currency must be installed to use team banks!"));
                return 0;
            }
            
            // Different validation for renter vs landlord
            // Renter (source): must be member of team
            // Landlord (destination): must be admin or owner
            if (!LightmansCurrencyTeamBankHelper.validateTeamBankAccess(player, teamID, isRenter)) {
                // The isRenter flag passed to validateTeamBankAccess selects the rule: membership
                // for a renter, admin or owner for a landlord. The messages below mirror that
                // choice.
                if (isRenter) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must be a member of this team to set it as your rent source!"));
                } else {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You must be an admin or owner of this team to set it as the rent destination!"));
                }
                return 0;
            }
            
            // The renter's team is where rent is taken from; the landlord's is where it goes
            if (isRenter) {
                // The renter's team only changes where rent is drawn from. The landlord branch
                // sets the destination target and team ID together, just as create does.
                shop.renterTeamID = teamID;
            } else {
                shop.setTargetBankAccount(UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8)));
                shop.lightmansCurrencyTeamID = teamID;
            }
            
            // Persisted before the description lookup, so a failed lookup below still leaves the
            // new setting saved.
            AdminCommands.saveData(serverLevel);
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            bankDescription = LightmansCurrencyTeamBankHelper.getTeamBankDescription(teamID);
            if (bankDescription == null) {
                context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Failed to set team bank!"));
                return 0;
            }
            context.getSource().method_9226(() -> class_2561.method_43470("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + bankDescription), true);
        } else {
            // Player bank account
            UUID targetPlayerUUID = (UUID) bankAccount.value;
            // A renter pays from their own bank; only the landlord points rent at a player's bank
            if (isRenter) {
                // A renter may pay only from their own account or from a team. Choosing their own
                // account clears renterTeamID to -1, which drops any earlier team source.
                if (!targetPlayerUUID.equals(playerUUID)) {
                    context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] As the renter you can only pay from your own bank or a team bank!"));
                    return 0;
                }
                shop.renterTeamID = -1;
            } else {
                // The landlord may point rent at any player the name resolves to, and the team ID
                // is cleared so the display shows that player.
                shop.setTargetBankAccount(targetPlayerUUID);
                shop.lightmansCurrencyTeamID = -1;
            }
            
            AdminCommands.saveData(serverLevel);
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            // The target's name is shown only if that player is online; otherwise "Unknown Player"
            // appears.
            String targetPlayerName = server.method_3760().method_14602(targetPlayerUUID) != null 
                ? server.method_3760().method_14602(targetPlayerUUID).method_5477().getString() 
                : "Unknown Player";
            context.getSource().method_9226(() -> class_2561.method_43470("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + targetPlayerName), true);
        }

        return 1;
    }

    /**
     * Set the player's default bank account for rent payments.
     * Usage: /flanrent setdefaultbank <player name | team name>
     * Newly created shops will use this bank account for rent payments.
     */
    private static int executeSetDefaultBank(CommandContext<class_2168> context) {
        // Stores the typed name as the caller's default bank. The name is checked now but resolved
        // again each time create runs, so a name that later stops resolving makes new plots pay
        // the creator's own account.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        // The greedy argument keeps spaces, so names are trimmed before lookup and storage.
        String bankName = StringArgumentType.getString(context, "bankName");

        // Validate input
        if (bankName == null || bankName.trim().isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Bank name cannot be empty!"));
            return 0;
        }

        // The trimmed form is what gets stored. Because bankName is reassigned here, it is copied
        // into finalBankName for the message lambda.
        bankName = bankName.trim(); // Remove whitespace

        // Check that Lightman's Currency is installed (needed for bank lookups)
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Lightman's Currency must be installed to set a default bank!"));
            return 0;
        }

        MinecraftServer server = context.getSource().method_9211();
        if (server == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Server error!"));
            return 0;
        }
        
        // Lookup the bank account to validate it exists
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
            LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);
        // Only names that resolve now are accepted, so a typo is caught at once rather than at the
        // next create.
        if (bankAccount == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)"));
            return 0;
        }

        UUID playerUUID = player.method_5667();
        
        // Store the default bank
        PlayerDefaultBankManager.setDefaultBank(playerUUID, bankName);
        
        String finalBankName = bankName;
        context.getSource().method_9226(() -> class_2561.method_43470("§a[Flan Rent] Default bank set to: §e" + finalBankName), true);
        return 1;
    }

    /**
     * /flanrent delete
     * Delete a rental plot (landlord only). Cannot delete if plot is being rented.
     */
    private static int executeDelete(CommandContext<class_2168> context) {
        // Lets the creator remove a vacant plot they made. Admin-claimed plots and rented plots
        // are refused. The entry is removed from the map, then from BlueMap, and then the data is
        // saved.
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        class_3218 serverLevel = context.getSource().method_9225() instanceof class_3218 
            ? context.getSource().method_9225() 
            : null;
        if (serverLevel == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        class_2338 playerPos = player.method_24515();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You are not standing in a Flan plot!"));
            return 0;
        }

        // Find the shop
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] There is no rental plot in your current location!"));
            return 0;
        }

        // Verify player is the landlord
        UUID playerUUID = player.method_5667();
        // The creator UUID is stored as a string, so the caller's UUID is compared in string form.
        // Admin-claimed shops are refused even for their creator.
        if (shop.isAdminClaimed || shop.shopCreatorUUID == null || !playerUUID.toString().equals(shop.shopCreatorUUID)) {
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You can only delete rental plots that you created!"));
            return 0;
        }

        // Check if plot is being rented
        if (shop.getRenterUUID() != null) {
            // A rented plot must be unclaimed by its renter first, which also removes that renter
            // from the claim group.
            context.getSource().method_9213(class_2561.method_43470("§c[Flan Rent] You cannot delete a rental plot that is currently being rented out!"));
            return 0;
        }

        // Delete the shop
        String deletedName = shop.name;
        // Shops are keyed by name, so removing by the shop's own name removes exactly this entry.
        AdminCommands.rentalShops.remove(deletedName);
        
        // Remove shop from BlueMap
        BlueMapEventListener.onShopDeleted(shop, serverLevel);
        
        // Saved after the removal, so the deleted plot does not come back on the next load.
        AdminCommands.saveData(serverLevel);

        context.getSource().method_9226(() -> class_2561.method_43470("§6[Flan Rent] §aSuccessfully deleted rental plot '" + deletedName + "'."), false);
        return 1;
    }

}
