/*
 * Keeps one static in-memory map from a claim key (owner UUID, or "admin", plus the claim's hex
 * hash code) to the rental shop inside that claim, and builds HTML popup text for BlueMap markers.
 * initialize rebuilds the map from AdminCommands.rentalShops, and the create, status-change and
 * delete hooks keep it current by resolving each shop's position to its claim or subclaim through
 * ClaimHelper. formatRentalInfoForBlueMap reads a shop and its claim and picks price wording from
 * whichever currency mod CurrencyModCompat reports. Every method shares that single static map.
 */
package com.example.flan_rent.util;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks which rental shops belong to which claims
 * and provides rental data for BlueMap markers
 */
public class RentalMarkerService {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-Markers");

    /**
     * Keyed by getClaimIdentifier, so at most one shop is held per claim; linking a second shop in
     * the same claim overwrites the first.
     */
    private static final Map<String, RentalShopData> claimToShopMap = new HashMap<>();

    /**
     * Called when a rental shop is created
     * Links it to its claim
     */
    public static void onRentalShopCreated(class_3218 level, RentalShopData shop) {
        if (level == null || shop == null) return;

        try {
            // A shop whose position lies in no claim is never linked, and nothing is logged for
            // it.
            Claim claim = ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                claimToShopMap.put(claimId, shop);
                LOGGER.info("Rental shop '{}' linked to claim at {}", shop.name, shop.getPosition());
            }
        } catch (Exception e) {
            LOGGER.error("Error linking rental shop to claim", e);
        }
    }

    /**
     * Called when a rental shop is deleted
     * Removes it from tracking
     */
    public static void onRentalShopDeleted(class_3218 level, RentalShopData shop) {
        if (level == null || shop == null) return;

        try {
            Claim claim = ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                // Removal finds the entry only if the claim resolved now yields the same key as
                // when linking, meaning the same owner and the same hash code.
                claimToShopMap.remove(claimId);
                LOGGER.info("Rental shop '{}' unlinked from claim", shop.name);
            }
            // Also remove its BlueMap markers
            BlueMapMarkerManager.removeRentalMarkers(shop.name);
        } catch (Exception e) {
            LOGGER.error("Error unlinking rental shop from claim", e);
        }
    }

    /**
     * Called when rental status changes (rent paid, lease expires, etc.)
     * Updates the tracked shop for its claim
     */
    public static void onRentalStatusChanged(class_3218 level, RentalShopData shop) {
        if (level == null || shop == null) return;

        try {
            Claim claim = ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                // put both inserts and replaces, so this also links a shop that was never linked
                // on creation.
                claimToShopMap.put(claimId, shop);
                
                // A null renterName is treated as an available shop; the same test drives the
                // status shown in the popup.
                String status = shop.renterName != null ? "RENTED by " + shop.renterName : "AVAILABLE";
                LOGGER.info("Rental shop '{}' status changed: {}", shop.name, status);
            }
        } catch (Exception e) {
            LOGGER.error("Error updating rental status", e);
        }
    }

    /**
     * Get the rental shop for a claim
     */
    public static RentalShopData getRentalShopForClaim(Claim claim) {
        if (claim == null) return null;
        String claimId = getClaimIdentifier(claim);
        // Returns null when no shop is tracked for the claim's key.
        return claimToShopMap.getOrDefault(claimId, null);
    }

    /**
     * Builds an identifier for a claim from its owner and hash code
     */
    private static String getClaimIdentifier(Claim claim) {
        UUID owner = claim.getOwner();
        String ownerStr = owner != null ? owner.toString() : "admin";
        // Example: a claim with no owner and hash code 255 gives the key "admin_ff"; an owned
        // claim gives "<uuid>_<hex>".
        return ownerStr + "_" + Integer.toHexString(claim.hashCode());
    }

    /**
     * Initialize the service - called on server startup/world load
     * Rebuilds the claim-to-shop mapping
     */
    public static void initialize(class_3218 level) {
        if (level == null) return;

        try {
            // Clearing first drops shops whose claims no longer exist; if an exception occurs
            // midway, the map stays partly rebuilt.
            claimToShopMap.clear();

            // Build the mapping from existing rental shops
            Collection<RentalShopData> shops = AdminCommands.rentalShops.values();
            for (RentalShopData shop : shops) {
                // Shops outside any claim are skipped, so the logged count can be lower than the
                // number of shops.
                Claim claim = ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
                
                if (claim != null) {
                    String claimId = getClaimIdentifier(claim);
                    claimToShopMap.put(claimId, shop);
                }
            }

            LOGGER.info("Initialized rental marker service with {} rental shops", claimToShopMap.size());
        } catch (Exception e) {
            LOGGER.error("Error initializing rental marker service", e);
        }
    }

    /**
     * Formats rental info as HTML for BlueMap display
     */
    public static String formatRentalInfoForBlueMap(RentalShopData shop, class_3218 level) {
        // A null shop gives an empty string rather than markup.
        if (shop == null) return "";

        try {
            StringBuilder html = new StringBuilder();
            html.append("<div style='font-size: 12px; font-family: monospace;'>");
            // Shop and renter names pass through escape because they become HTML text, while the
            // owner UUID and coordinates are inserted unchanged.
            html.append("<b>🏪 ").append(escape(shop.name)).append("</b><br>");
            
            // Get claim owner info
            Claim claim = ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
            if (claim != null && claim.getOwner() != null) {
                html.append("<b>Owner:</b> ").append(claim.getOwner()).append("<br>");
            }
            
            html.append("<b>Location:</b> X:").append(shop.posX).append(" Y:").append(shop.posY).append(" Z:").append(shop.posZ).append("<br>");
            html.append("<b>Purchase Price:</b> ").append(formatPrice(shop.purchasePrice, shop)).append("<br>");
            html.append("<b>Daily Rent:</b> ").append(formatPrice(shop.rentCost, shop)).append("<br>");
            
            if (shop.renterName != null) {
                html.append("<b>Status:</b> 🔒 RENTED<br>");
                html.append("<b>Renter:</b> ").append(escape(shop.renterName)).append("<br>");
                html.append("<b>Last Payment:</b> ").append(shop.getFormattedLastRentPaymentDate()).append("<br>");
                
                if (shop.isBehindOnPayments()) {
                    // Reached only for rented shops, so available shops never show a missed-rent
                    // warning.
                    html.append("<b style='color: red;'>⚠️ Behind on Payments: ")
                        .append(shop.getMissedRentCount())
                        .append(" missed rent(s)</b><br>");
                }
            } else {
                html.append("<b>Status:</b> 🔓 AVAILABLE<br>");
            }
            
            html.append("</div>");
            return html.toString();
        } catch (Exception e) {
            LOGGER.error("Error formatting rental info for BlueMap", e);
            // Any failure while building, including in the claim lookup, yields this generic block
            // instead of partial markup.
            return "<div>Rental Plot (unable to load details)</div>";
        }
    }

    /**
     * Formats price based on loaded currency mod
     */
    private static String formatPrice(long amount, RentalShopData shop) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Only coin types whose name contains "coin" use the CoinValue formatter; any other
            // Lightman's coin type, or a null one, is labelled Emeralds.
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                // Use Lightman's Currency CoinValue formatter
                try {
                    // The class is loaded by name at run time through the context class loader, so
                    // it is needed only when this branch runs; a failure to load, look up or
                    // invoke lands in the catch and falls back to plain text.
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass(
                        "io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    
                    // CoinValue.fromNumber("main", long)
                    Method fromNumberMethod = coinValueClass.getMethod(
                        "fromNumber", String.class, long.class);
                    // fromNumber is static, so the receiver is null; it is given the chain name
                    // "main" and the raw amount.
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", amount);
                    
                    if (formattedMoneyValue != null) {
                        // Get the string representation
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        // A null or empty string also falls through to "<amount> Coins".
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format price using CoinValue, falling back to raw value: {}", e.getMessage());
                }
                return amount + " Coins";
            } else {
                return amount + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return amount + " CobbleDollars";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return formatImpactorMoney(amount);
        } else {
            // Covers any other mod and the case where no currency mod is reported.
            return amount + " Currency";
        }
    }

    /**
     * Formats Impactor money as dollars with two decimals
     */
    private static String formatImpactorMoney(long amount) {
        // The amount is read as cents: 12345 becomes "$123.45"; Locale.US keeps the decimal
        // separator a period whatever the server's locale.
        return String.format(Locale.US, "$%.2f", amount / 100.0);
    }

    /**
     * Escapes HTML special characters
     */
    private static String escape(String text) {
        // A null name is shown as empty text.
        if (text == null) return "";
        // Ampersands must be replaced first. Otherwise the "&" inside later replacements would be
        // escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    /**
     * Get all rental shops for display
     */
    public static Map<String, RentalShopData> getAllRentalShops() {
        // Returns a shallow copy, so callers can change the map without touching tracking, though
        // the shop objects are the same instances.
        return new HashMap<>(claimToShopMap);
    }
}
