/*
 * Stores each player's 54-slot shop in MySQL through a pooled DataSource, one row per slot keyed
 * by the player's UUID plus a two-digit slot suffix. The constructor builds the pool, runs a test
 * query and creates or extends the tables, so it must finish before the other methods are used.
 * Loads and saves first make sure the 54 slot rows exist, then read or update them, while a
 * per-UUID busy mark makes an overlapping load or save fail with AccessCooldownException. Each
 * item is written both as separate columns and as a YAML text blob, and loading prefers the blob.
 * A second table maps lowercased player names to UUIDs.
 */
package io.github.dalrinix.guiplayershop.datamanagement;

import io.github.dalrinix.guiplayershop.GPSPlugin;
import io.github.dalrinix.guiplayershop.Setts;
import snaq.db.DBPoolDataSource;
import io.github.dalrinix.guiplayershop.utils.ItemUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DatabaseShopHandler implements ShopHandler {
    private GPSPlugin instance;
    private DBPoolDataSource ds;
    /**
     * Busy mark per player UUID; only the key's presence matters. putIfAbsent makes the check and
     * the mark one atomic step, and the load and save paths remove the entry before they return or
     * throw.
     */
    private Map<UUID, Object> inProcess = new ConcurrentHashMap<>();
    
    /**
     * SneakyThrows lets a failed connection or a failing SELECT 1 escape the constructor
     * unchecked, so bad settings stop construction before the tables are touched.
     */
    @SneakyThrows
    public DatabaseShopHandler() {
        instance = GPSPlugin.getInstance();
        instance.info("Setting up connection pool...");
        setupConnectionPool();
        instance.info("Connection pool setup!");
        Connection conn = ds.getConnection();
        PreparedStatement ps = conn.prepareStatement("SELECT 1;");
        ps.executeQuery();
        ps.close();
        conn.close();
        
        instance.info("Setting up tables...");
        setupTables();
        instance.info("Tables setup!");
    }

    @Override
    @SneakyThrows
    public ItemStack[] getShopItems(UUID uuid) {
        // A non-null result means another load or save holds this UUID; the call refuses and
        // leaves that mark in place.
        if(inProcess.putIfAbsent(uuid, new Object()) != null){
            throw new AccessCooldownException("Still being processed by MySQL.");
        }
        // Creates the 54 empty slot rows for a new player, which saves rely on because they only
        // UPDATE existing rows.
        initiateEmptyShop(uuid);
        String var_tablePrefix = Setts.var_tablePrefix;
        // Matches every key that starts with this UUID and a dash, such as "<uuid>-00" through
        // "<uuid>-53"; the blob is converted to utf8 text so getString returns the YAML that
        // saveShopItems wrote.
        String fetch = "select type,amount,durability,name,enchants,lore,price, CONVERT(full USING utf8) AS 'full' from "+var_tablePrefix+"items where uuid like \""+uuid.toString()+"-%\";";
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ds.getConnection();
        }catch (Exception e){
            e.printStackTrace();
            inProcess.remove(uuid);
            throw new AccessCooldownException("MySQL connection problem");
        }

        try {
            stmt = connection.prepareStatement(fetch);
            ResultSet rs = stmt.executeQuery();
            // Rows fill the array in result-set order, capped at 54. A row whose type is null
            // gives a null entry but still advances i, so empty slots take a place just like
            // filled ones.
            ItemStack[] fromdb = new ItemStack[54];
            int i = 0;
            while(rs.next() && i<54){
                try{
                    fromdb[i] = getItemStack(rs.getString("type"),rs.getInt("amount"),rs.getShort("durability"),rs.getString("name"),rs.getString("enchants"),rs.getString("lore"),rs.getDouble("price"), rs.getString("full"));
                    i++;
                }catch (Exception e){
                    e.printStackTrace();
                    // getItemStack catches its own errors, so this branch runs only when reading a
                    // column throws; i is not advanced, so the next row overwrites this entry.
                    fromdb[i] = null;
                }
            }
            inProcess.remove(uuid);
            try {
                stmt.close();
                connection.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            return fromdb;
        }catch (Exception e){
            e.printStackTrace();
        }
        inProcess.remove(uuid);
        try {
            if(stmt != null) stmt.close();
            connection.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // Reached when preparing or running the query fails; the mark is cleared and the
        // connection closed before the caller gets the exception.
        throw new AccessCooldownException("Something went wrong!");
    }

    @Override
    @SneakyThrows
    public void saveShopItems(ItemStack[] items, UUID uuid) {
        // A busy mark is ignored once the plugin is disabled, so a save made then goes ahead
        // anyway, and the mark is removed at the end either way.
        if(inProcess.putIfAbsent(uuid, new Object()) != null && instance.isEnabled()){
            throw new AccessCooldownException("Still being processed by MySQL.");
        }
        initiateEmptyShop(uuid);
        Connection connection = null;
        try {
            connection = ds.getConnection();
        }catch (Exception e){
            // A connection failure drops the save without throwing, unlike getShopItems.
            e.printStackTrace();
            inProcess.remove(uuid);
            return;
        }
        // Array index i maps to row suffix i. Each statement is closed in finally, and a failing
        // slot is logged and skipped so the remaining slots are still saved.
        for(int i = 0; i<items.length; i++){
            PreparedStatement stmt = null;
            try {
                stmt = getSaveItemStackQuery(items[i],uuid,i,connection);
                stmt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if(stmt != null) stmt.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
        }
        inProcess.remove(uuid);
        try {
            connection.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Rebuilds one slot's item. A null type gives null, which is how empty slots come back. A
     * non-empty blob that parses is returned as is; only otherwise is the item built from the
     * columns, and any exception gives null.
     */
    private ItemStack getItemStack(String type,Integer amount,Short durability,String name,String enchants,String lore,Double price, String full){
        try {
            if(type == null) return null;
            if(amount == null) return null;
            if(durability == null) return null;
            if(full != null && !full.isEmpty()){
                ItemStack fullItem = stringBlobToItem(full);
                if(fullItem != null) return fullItem;
            }
            Material mat = Material.valueOf(type);
            ItemStack is = new ItemStack(mat, amount, durability);
            ItemMeta im = is.getItemMeta();
            if(name != null) im.setDisplayName(name);
            if(enchants != null){
                // Enchantments are stored as NAME#LEVEL pairs joined by "-", so "A#3-B#5" gives A
                // at level 3 and B at level 5. A pair that throws is logged and skipped, and true
                // lifts the level cap.
                for(String eS : enchants.split("-")){
                    try {
                        String[] e = eS.split("#");
                        im.addEnchant(Enchantment.getByName(e[0]), Integer.parseInt(e[1]), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Lore lines were joined with "#-#" when saved, so "Line A#-#Line B" splits back into
            // two lines.
            if(lore != null) im.setLore(Arrays.asList(lore.split("#-#")));
            is.setItemMeta(im);
    
            // Existing price lore is stripped, and the price column is added back only when it is
            // non-zero; getDouble returns 0 for SQL NULL, so a null price adds nothing either.
            ItemStack shopItem = ItemUtils.removePriceLore(is);
            if(price != null && price != 0) shopItem = ItemUtils.addPriceLore(shopItem, price);

            return shopItem;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the YAML can't be parsed or holds no item under "i", which makes
     * getItemStack fall back to the columns.
     */
    public static ItemStack stringBlobToItem(String blob) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(blob);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return config.getItemStack("i", null);
    }

    /**
     * Builds the UPDATE for slot i. A null or AIR item leaves every value null, so all eight
     * columns become NULL and the slot reads back empty. On any error it returns null, and the
     * caller's execute then throws into its own catch.
     */
    private PreparedStatement getSaveItemStackQuery(ItemStack item, UUID uuid, int i,Connection connection) {
        try {
            String var_tablePrefix = Setts.var_tablePrefix;
            String type = null;
            Integer amount = null;
            Short durability = null;
            String name = null;
            String enchants = null;
            String lore = null;
            Double price = null;
            ItemStack full = null;
            if(item != null && item.getType() != Material.AIR){
                full = item.clone();
                type = item.getType().toString();
                durability = item.getDurability();
                amount = item.getAmount();
                price = ItemUtils.getLorePrice(item);
                // Name, enchantments and lore are taken after ItemUtils.removePriceLore, so the
                // price is kept only in the price column while the blob holds the clone made
                // above.
                ItemMeta im = ItemUtils.removePriceLore(item).getItemMeta();
                if(im.hasDisplayName()) name = im.getDisplayName();
                if(im.hasEnchants()){
                    StringBuilder eBuild = new StringBuilder();
                    for(Map.Entry<Enchantment, Integer> el : im.getEnchants().entrySet()){
                        eBuild.append(el.getKey().getName()).append("#").append((el.getValue()).toString()).append("-");
                    }
                    // Drops the trailing "-", so "A#1-B#2-" becomes "A#1-B#2".
                    enchants = eBuild.substring(0,eBuild.length()-1);
                }
                if(im.hasLore()) {
                    StringBuilder lBuild = new StringBuilder();
                    for (String l : im.getLore()) {
                        lBuild.append(l).append("#-#");
                    }
                    // Removes the final three-character "#-#" separator.
                    lore = lBuild.substring(0, lBuild.length() - 3);
                }
            }
            // The suffix is zero-padded to two digits: i=5 gives "<uuid>-05" and i=12 gives
            // "<uuid>-12". That matches the keys initiateEmptyShop inserts and fits the char(39)
            // key, which is 36 characters, a dash and 2 digits.
            PreparedStatement s = connection.prepareStatement("UPDATE "+var_tablePrefix+"items SET type=?, amount=?, durability=?, name=?, enchants=?, price=?, lore=?, full=? where uuid=\""+uuid.toString()+"-"+(i<10?"0":"")+String.valueOf(i)+"\";");
            if(type == null) s.setNull(1, Types.VARCHAR);
            else s.setString(1,type);
            if(amount == null) s.setNull(2, Types.INTEGER);
            else s.setInt(2, amount.intValue());
            if(durability == null) s.setNull(3, Types.SMALLINT);
            else s.setInt(3,durability);
            if(name == null) s.setNull(4, Types.VARCHAR);
            else s.setString(4,name);
            if(enchants == null) s.setNull(5, Types.VARCHAR);
            else s.setString(5,enchants);
            if(price == null) s.setNull(6, Types.DOUBLE);
            else s.setDouble(6, price.doubleValue());
            if(lore == null) s.setNull(7, Types.VARCHAR);
            else s.setString(7, lore);
            // The blob is the clone's YAML text in UTF-8 bytes, which getShopItems reads back
            // through CONVERT(full USING utf8).
            if(full == null) s.setNull(8, Types.BLOB);
            else s.setBlob(8, new ByteArrayInputStream(itemToStringBlob(full).getBytes(StandardCharsets.UTF_8)));
            return s;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String itemToStringBlob(ItemStack item) {
        //Create new configuration
        YamlConfiguration config = new YamlConfiguration();
        config.set("i", item);

        // Serialize to string
        return config.saveToString();
    }

    /**
     * When the player has fewer than 54 rows, tries to insert all 54. Each insert runs on its own,
     * so a key that already exists fails as a duplicate primary key and is logged while the
     * missing keys are still added. Each row is the key plus eight NULLs, one for each remaining
     * column including full.
     */
    private void initiateEmptyShop(UUID uuid) {
        String var_tablePrefix = Setts.var_tablePrefix;
        Connection connection = null;
        try {
            connection = ds.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        PreparedStatement ps = null;
        try{
            ps = connection.prepareCall("SELECT count(uuid) FROM "+var_tablePrefix+"items where uuid like \""+uuid+"-%\";");
            ResultSet rs = ps.executeQuery();
            // A full shop skips the inserts, so a routine load or save costs one count query here.
            if(!rs.next() || rs.getInt("count(uuid)") < 54){
                String command = "insert "+var_tablePrefix+"items "+
                        "values(\"" + uuid.toString()+"-{SLOT}"+"\", "+
                        "null, "+
                        "null, "+
                        "null, "+
                        "null, "+
                        "null, "+
                        "null, "+
                        "null,"+
                        "null"+
                        ");";
                for(int i = 0;i<54;i++){
                    PreparedStatement pps = null;
                    try {
                        pps = connection.prepareStatement(command.replace("{SLOT}", (i<10?"0":"")+String.valueOf(i)));
                        pps.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                       if(pps != null) pps.close();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            try {
                if(ps != null) ps.close();
                if(connection != null) connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the items and players tables when absent. The items definition has no full column,
     * so new tables go through the ALTER below as well. Each step logs its error and continues.
     */
    private void setupTables(){
        Connection connection = null;
        try {
            connection = ds.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        PreparedStatement stmt = null;
        try{
            stmt = connection.prepareStatement("create table "+Setts.var_tablePrefix+"items( "+
                    "uuid char(39), "+
                    "type varchar(765), "+
                    "amount int, "+
                    "durability smallint, "+
                    "name varchar(765), "+
                    "enchants varchar(765), "+
                    "lore varchar(765), "+
                    "price DOUBLE(40,2), "+
                    "PRIMARY KEY (uuid)"+
                    ");");
            stmt.execute();
            asyncLog("New table created.");
        }catch (SQLException e){
            // The code treats error 1050 as the table already existing, as its log message says;
            // any other error is reported as a failure.
            if(e.getErrorCode() == 1050){
                asyncLog("Using existing table for items.");
            }
            else{
                asyncLog("Something went wrong while using/creating the mysql tables!");
                e.printStackTrace();
            }
        }
        finally {
            try {
                if(stmt != null) stmt.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        stmt = null;
        try{
            stmt = connection.prepareStatement("create table "+Setts.var_tablePrefix+"players( "+
                    "uuid char(36)," +
                    "name varchar(20), "+
                    "PRIMARY KEY (uuid));");
            stmt.execute();
        }
        catch (SQLException e){
            if(e.getErrorCode() == 1050){
                asyncLog("Using existing table for name lookup.");
            }
            else{
                asyncLog("Something went wrong while using/creating the mysql tables!");
                e.printStackTrace();
            }
        }
        finally {
            try {
                if(stmt != null) stmt.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(!checkColumn(Setts.var_tablePrefix + "items", "full")){
            instance.getLogger().info("Altering table to add full item blob.");
            stmt = null;
            try{
                stmt = connection.prepareStatement("ALTER TABLE "+Setts.var_tablePrefix + "items ADD full BLOB");
                stmt.execute();
                instance.getLogger().info("Table has been altered to support the full item blob.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if(stmt != null) stmt.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else{
            instance.getLogger().info("The table has already been altered to support full item blob.");
        }

        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL and credentials come from the mysql.* settings; the pool is set to min pool 5, max
     * pool 10 and max size 15.
     */
    private void setupConnectionPool() {
        ds = new DBPoolDataSource();
        ds.setName("pool-ds");
        ds.setDescription("Pooling DataSource");
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setUrl(instance.getSetts().getString("mysql.jdbc-url"));
        ds.setUser(instance.getSetts().getString("mysql.username"));
        ds.setPassword(instance.getSetts().getString("mysql.password"));
        ds.setMinPool(5);
        ds.setMaxPool(10);
        ds.setMaxSize(15);
        ds.setIdleTimeout(3600); // Timeout
    }

    @SneakyThrows
    public Connection getConnection() {
        Connection connection = ds.getConnection();
        try {
            PreparedStatement s = connection.prepareStatement("SELECT 1;");
            s.execute();
            s.close();
        }catch (Exception e){
        }
        return connection;
    }

    /**
     * While the plugin is enabled, the message is logged from a main-thread task with a
     * "[GuiPlayerShop]" prefix. Once the plugin is disabled the Bukkit scheduler won't take its
     * tasks, so the message is logged at once without the prefix.
     */
    public void asyncLog(final String message) {
        if(instance.isEnabled()){
            instance.getServer().getScheduler().runTask(instance, new Runnable() {
                public void run() {

                    instance.getLogger().info("[GuiPlayerShop]" + message);
                }
            });
        }else{
            instance.getLogger().info(message);
        }
    }

    /**
     * Names are lowercased here to match how updatePlayerIdName stores them, so the lookup ignores
     * case. Returns null when no row matches, when the stored value is not a valid UUID, or when a
     * query step fails.
     */
    public UUID getUUID(String name) {
        Connection conn = null;
        try {
            conn = ds.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        PreparedStatement ps = null;
        try{
            ps = conn.prepareStatement("SELECT uuid FROM "+Setts.var_tablePrefix+"players WHERE name=?;");
            ps.setString(1, name.toLowerCase());
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    try {
                        ps.close();
                        conn.close();
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    return uuid;
                }catch (Exception e){
                    try {
                        ps.close();
                        conn.close();
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    return null;
                }
            }
        }catch (Exception e){
            try {
                if(ps != null) ps.close();
                conn.close();
            } catch (SQLException throwables) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            ps.close();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A stored name is rewritten only when it differs from the new one ignoring case, so a
     * case-only change causes no write; a missing row is inserted. Names are stored lowercased,
     * and errors are logged rather than thrown.
     */
    public void updatePlayerIdName(UUID uuid, String playername){
        String var_tablePrefix = Setts.var_tablePrefix;
        Connection conn = null;
        try {
            conn = ds.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        PreparedStatement ps = null;
        try{
            ps = conn.prepareStatement("SELECT uuid,name FROM "+var_tablePrefix+"players "+
                    "WHERE uuid=\""+uuid.toString()+"\";");
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                if(!playername.equalsIgnoreCase(rs.getString("name"))){
                    PreparedStatement pps = conn.prepareStatement("UPDATE "+var_tablePrefix+"players "+
                            "set name=?"+
                            " where uuid=\""+uuid.toString()+"\";");
                    pps.setString(1, playername.toLowerCase());
                    pps.execute();
                    pps.close();
                }
            }
            else{
                PreparedStatement pps = conn.prepareStatement("INSERT INTO "+var_tablePrefix+"players(uuid,name)"+
                        " values(\""+uuid.toString()+"\",?);");
                pps.setString(1, playername.toLowerCase());
                pps.execute();
                pps.close();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                conn.close();
                if(ps != null) ps.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }

    /**
     * Uses JDBC metadata with null catalog and schema, so those don't narrow the search. Any
     * failure is logged as severe and returns false, which makes setupTables try the ALTER.
     */
    private boolean checkColumn(String table, String column) {
        try (Connection connection = getConnection()) {
            DatabaseMetaData metadata = connection.getMetaData();
            ResultSet resultSet = metadata.getColumns(null, null, table, column);
            if (resultSet.next()) {
                resultSet.close();
                return true;
            } else {
                resultSet.close();
                return false;
            }
        } catch (Exception e) {
            instance.getLogger().severe(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }
}
