/*
 * Builds tradeable goods from server replies and runs the client side of shop buying and selling,
 * stalls, exchange listings, buy orders and automatic supply. Private readers decode several entry
 * layouts from a ByteReader, each pairing the inherited readHeader/readExtra (or readExtra alone)
 * with its own price, count and listing fields. The public static operations build a request
 * through Network, send it, often read a reply, then update the player's SkillList, currency or
 * GameState.stallItems and report through Dialog. GameState.pendingCommand carries the open shop's
 * id from openShop to purchaseItem and sellItem. handleAction maps dialog action codes onto these
 * operations.
 */
package unnamed;

import java.util.Vector;

public final class Goods extends Equipment {
   /**
    * Read from the stream as the first long of the layout parsed by read().
    */
   public long uid;
   /**
    * The four currency amounts are checked in field order by getPrimaryCurrency; only gold,
    * goldLeaf and copper appear in price text or purchase totals.
    */
   public int gold;
   public int goldLeaf;
   public int copper;
   public int silver;
   /**
    * Holds Equipment entries; getRequirementText skips null elements and reads each one's name,
    * count, quality and itemId.
    */
   public Vector requiredMaterials;
   public int rank;
   /**
    * Read by read() as an int right after uid.
    */
   public int slot;
   /**
    * Filled only by readListingEntry when asked; it is folded into count there and subtracted back
    * out by reduceStock.
    */
   public short consumed;
   /**
    * Identifies the listing on the server; unlistItem and buyListed refuse a value of zero or
    * below, while useItem, withdrawListing and reduceStock send it as is.
    */
   public long listingId;
   /**
    * Set only by readShopEntry, so only shop entries resolve their display name from iconKey.
    */
   private boolean compact = false;
   /** A compose entry: the template of the item its material must be. */
   public int materialTemplate;
   /** An exchange entry: the honour points one costs, and the flags an exchanged item starts with. */
   public int pointCost;
   public short flagPreset;
   /** The currency a compose or exchange entry's value is in (copper). */
   public byte defaultCurrency = 13;

   /**
    * Returns the first positive amount in the order gold, goldLeaf, copper, silver; for gold 0,
    * goldLeaf 5, copper 20 it returns 5, and 0 when none is positive.
    */
   public final int getPrimaryCurrency() {
      if (this.gold > 0) return this.gold;
      if (this.goldLeaf > 0) return this.goldLeaf;
      if (this.copper > 0) return this.copper;
      if (this.silver > 0) return this.silver;
      return 0;
   }

   /**
    * Mirrors getPrimaryCurrency with positions 0 to 3, but falls back to 2 (the copper position)
    * when every amount is zero or negative.
    */
   public final int getPrimaryCurrencyIndex() {
      if (this.gold > 0) return 0;
      if (this.goldLeaf > 0) return 1;
      if (this.copper > 0) return 2;
      if (this.silver > 0) return 3;
      return 2;
   }

   /**
    * Layout is uid long, slot int, then header and extra; any exception yields null rather than a
    * partly filled item.
    */
   public static Goods read(ByteReader reader) {
      try {
         Goods item = new Goods();
         item.uid = reader.readLong();
         item.slot = reader.readInt();
         readHeader(item, reader);
         readExtra(item, reader);
         // Forced to -1 after parsing, whatever value the readers left.
         item.instanceId = -1;
         return item;
      }
      catch (Exception e) {
         return null;
      }
   }

   protected final String getDisplayName() {
      // Compact shop entries take their name from the icon key through Fonts; others use the
      // inherited name.
      return this.compact ? Fonts.resolveName(this.iconKey, true) : super.getDisplayName();
   }

   protected final String formatAttribute(int value, short type) {
      return Formatter.formatValue(value, type);
   }

   /**
    * Shop layout: extra block, then gold, goldLeaf and copper ints and one level byte, with no
    * header. A parse failure is swallowed and the item returns with the fields read so far.
    */
   private static Goods readShopEntry(ByteReader reader) {
      Goods item = new Goods();
      item.compact = true;
      try {
         readExtra(item, reader);
         item.gold = reader.readInt();
         item.goldLeaf = reader.readInt();
         item.copper = reader.readInt();
         item.level = (short)((byte)((int)(reader.readByte() & 255)));
         // startTime is copied from lifeSpan, which readExtra is the only step here that could
         // have set.
         item.startTime = item.lifeSpan;
      } catch (Exception ignored) {}
      return item;
   }

   /**
    * Stall layout: header, extra, one count byte, then gold and copper ints; goldLeaf stays 0.
    */
   private static Goods readBasicEntry(ByteReader reader) {
      Goods item = new Goods();
      try {
         readHeader(item, reader);
         readExtra(item, reader);
         item.count = (short)((byte)((int)(reader.readByte() & 255)));
         item.gold = reader.readInt();
         item.copper = reader.readInt();
      } catch (Exception ignored) {}
      return item;
   }

   /**
    * Listing layout: like readBasicEntry but with a listingId long before the count byte and an
    * expireTime long after the prices.
    */
   private static Goods readDetailedEntry(ByteReader reader) {
      Goods item = new Goods();
      try {
         readHeader(item, reader);
         readExtra(item, reader);
         item.listingId = reader.readLong();
         item.count = (short)((byte)((int)(reader.readByte() & 255)));
         item.gold = reader.readInt();
         item.copper = reader.readInt();
         item.expireTime = reader.readLong();
      } catch (Exception ignored) {}
      return item;
   }

   /**
    * Record and buy-order layout: no header, listingId long, count short, an optional consumed
    * short, gold and copper ints, and expireTime read as a short.
    */
   private static Goods readListingEntry(ByteReader reader, boolean hasConsumed) {
      Goods item = new Goods();
      try {
         readExtra(item, reader);
         item.listingId = reader.readLong();
         item.count = reader.readShort();
         if (hasConsumed) {
            // the total count includes the consumed amount
            item.consumed = reader.readShort();
            // For count 3 and consumed 2 the stored count becomes 5.
            item.count = (short)(item.count + item.consumed);
         }
         item.gold = reader.readInt();
         item.copper = reader.readInt();
         item.expireTime = reader.readShort();
      } catch (Exception ignored) {}
      return item;
   }

   public final String getPriceText(Comment player, int quantity) {
      // Same as getDescription with includePrice false; the price prefix is built either way.
      return this.getDescription(player, quantity, false);
   }

   /**
    * Prepends one coloured part for each positive gold, goldLeaf and copper amount, labelled by
    * ArmyView.currencyLabel 11, 12 and 13; silver is never shown. With all three at zero the
    * prefix is empty and only the inherited description is returned.
    */
   public final String getDescription(Comment player, int quantity, boolean includePrice) {
      String price = "";
      if (this.gold > 0) {
         price = price + ColorText.colorize(" " + ArmyView.currencyLabel(11) + this.gold, 0xFFFF00);
      }
      if (this.goldLeaf > 0) {
         price = price + ColorText.colorize(" " + ArmyView.currencyLabel(12) + this.goldLeaf, 0x9ACAFF);
      }
      if (this.copper > 0) {
         price = price + ColorText.colorize(" " + ArmyView.currencyLabel(13) + this.copper, 0xC45712);
      }
      // The fixed label and trailing newline are added only when at least one currency part was
      // written.
      if (!Util.isEmpty(price)) {
         price = "\u4ef7\u683c:" + price + "\n";
      }
      return price + super.getDescription(player, quantity, includePrice);
   }

   /**
    * Returns an empty string without a player and bag. Otherwise lists each positive price, then
    * one line per required material with how many the player owns, counted through
    * SkillList.countOf by item id.
    */
   public final String getRequirementText(Comment player, boolean upgrade) {
      if (player == null || player.skills == null) return "";

      SkillList materials = player.skills;
      String text = "\u9700\u6c42\u6750\u6599\uff1a\n";
      StringBuffer priceParts = new StringBuffer();

      if (this.gold > 0) {
         priceParts.append(ColorText.colorize("\u9ec4\u91d1" + this.gold, 0xFFFF00));
      }
      if (this.goldLeaf > 0) {
         priceParts.append(ColorText.colorize("\u91d1\u53f6" + this.goldLeaf, 0x9ACAFF));
      }
      if (this.copper > 0) {
         priceParts.append(ColorText.colorize("\u94dc\u5e01" + this.copper, 0xC45712));
      }

      String priceText = priceParts.toString();
      if (!Util.isEmpty(priceText)) {
         text = text + priceText + "\n";
      }

      if (this.requiredMaterials != null && !this.requiredMaterials.isEmpty()) {
         for (int i = 0; i < this.requiredMaterials.size(); ++i) {
            Equipment material = (Equipment)this.requiredMaterials.elementAt(i);
            if (material == null) continue;
            int owned = materials.countOf(material.itemId);
            String line = material.name + " x " + material.count;
            line = ColorText.colorize(line, Formatter.levelColor(material.quality));
            // A material needing 3 while 1 is owned gets its owned count tail in red; 3 needed
            // with 3 or more owned leaves it uncoloured.
            if (material.count > owned) {
               line = line + ColorText.colorize(" (\u73b0\u6709" + owned + ")", 0xFF0000);
            } else {
               line = line + " (\u73b0\u6709" + owned + ")";
            }
            text = text + line + "\n";
         }
      }

      // Without upgrade only price and materials are returned; with it the item's own name and
      // attribute text are appended after a blank line.
      if (!upgrade) return text;

      text = text + "\n";
      text = text + "\u5408\u6210\u540e\u88c5\u5907\u5f3a\u5316\uff1a\n";
      text = text + this.displayName(true) + "\n";
      text = text + this.getAttributeText();
      return text;
   }

   /**
    * Checks funds for the whole quantity before anything is sent, then branches on the reply's
    * first byte. Returns true only for mode 2, or for mode 0 when the reply echoes the requested
    * item id and quantity.
    */
   public static final boolean purchaseItem(Comment player, Goods item, int quantity, Dialog dialog) {
      if (player == null || item == null || !(item instanceof Goods)) return false;

      // The shop id comes from GameState.pendingCommand, which openShop sets once a shop list has
      // loaded.
      short shopId = GameState.pendingCommand;
      // Totals scale with quantity: gold 5 for 4 units checks 20.
      int totalGold = item.gold * quantity;
      int totalLeaf = item.goldLeaf * quantity;
      int totalCopper = item.copper * quantity;
      StringBuffer currencyText = new StringBuffer();

      if (!ArmyView.hasCurrency(totalGold, totalLeaf, totalCopper, false)) {
         return false;
      }

      SkillList skills = player.skills;
      if (skills == null) return false;

      ByteReader reader = Network.buyRequest(shopId, item, quantity);
      if (!Network.send(reader)) return false;

      reader = Network.receive();
      if (reader == null) return false;

      byte mode = reader.readByte();
      // A negative mode carries a server message string that is shown before failing.
      if (mode < 0) {
         Dialog.showMessage(reader.readString());
         return false;
      }
      // Mode 1 reloads the same shop's list into the dispatcher and sends action 108 before
      // failing, so the player sees the new prices.
      if (mode == 1) {
         // prices changed: reload the shop list
         if (dialog != null) {
            if (dialog.getDispatcher() != null) {
               dialog.getDispatcher().shopItems = Goods.loadShopItems(GameState.pendingCommand);
            }
            dialog.sendAction(108);
         }
         Dialog.showMessage("\u8be5\u56fd\u5bb6\u7ba1\u7406\u5458\u5df2\u7ecf\u8c03\u6574\u4e86\u7a0e\u7387\u5bfc\u81f4\u4ef7\u94b1\u6ce2\u52a8,\u8bf7\u60a8\u91cd\u65b0\u8fc7\u76ee!");
         return false;
      }
      // Mode 2 adds or removes the item depending on which item-id kind Formatter reports, then
      // reads the remaining gold, leaf and copper balance for the message.
      if (mode == 2) {
         if (Formatter.isBagKind(item.itemId)) {
            player.addItem(item);
            player.refresh();
         } else if (Formatter.isStorageKind(item.itemId)) {
            player.removeItem(item);
            player.refresh();
         }
         int gold = reader.readInt();
         int leaf = reader.readInt();
         int copper = reader.readInt();
         StringBuffer balance = new StringBuffer();
         ArmyView.appendCurrency(gold, leaf, copper, balance);
         Dialog.showMessage("\u6210\u529f\u8d2d\u4e70" + item.displayName(true) + "\n" + balance.toString());
         return true;
      }
      if (mode != 0) return false;

      int itemId = reader.readInt();
      short instance = reader.readShort();
      byte actualQuantity = reader.readByte();
      int gold = reader.readInt();
      int leaf = reader.readInt();
      int copper = reader.readInt();
      // A reply for a different item or quantity fails without touching the bag, although the
      // balance has already been read.
      if (itemId != item.itemId || actualQuantity != quantity) return false;

      // The bag copy takes its level from the shop entry and its instance id from the reply before
      // being added with the bought quantity.
      Equipment equip = item.copy();
      equip.level = item.level;
      equip.instanceId = instance;
      equip.applyIconKey(equip.iconKey);
      skills.addEquipment(equip, (short)quantity);

      StringBuffer balance = new StringBuffer();
      ArmyView.appendCurrency(gold, leaf, copper, balance);
      Dialog.showMessage("\u6210\u529f\u8d2d\u4e70" + item.displayName(true) + GameStrings.getText(64) + quantity + "\n" + balance.toString());
      return true;
   }

   /**
    * Items of quality 3 or higher ask for confirmation first, and a choice of 20 cancels. No reply
    * is read: once the request is sent, the stack is removed locally and success reported.
    */
   public static final boolean sellItem(Comment player, Equipment item, int quantity) {
      if (item == null) return false;

      SkillList skills = player.skills;
      if (skills == null) return false;

      if (item.quality >= 3) {
         byte choice = Dialog.confirm(GameStrings.getText(15), "\u786e\u5b9a\u8981\u5356\u51fa" + item.displayName(true) + "\u5417\uff1f", 3);
         if (choice == 20) {
            return false;
         }
      }

      // The quantity is narrowed to a byte for the request.
      ByteReader reader = Network.sellRequest(GameState.pendingCommand, item.itemId, item.instanceId, (byte)quantity);
      if (!Network.send(reader)) return false;

      skills.removeStack(item.instanceId, quantity);
      Dialog.showMessage("\u6210\u529f\u5356\u51fa" + item.displayName(true) + GameStrings.getText(64) + quantity);
      return true;
   }

   private static Vector loadShopItems(short shopId) {
      ByteReader reader = Network.shopRequest(shopId);
      if (!Network.send(reader)) return null;

      reader = Network.receive();
      if (reader == null) return null;

      // The count is one unsigned byte, so 0 to 255 entries; zero returns null rather than an
      // empty vector.
      int count = reader.readByte() & 255;
      if (count <= 0) return null;

      Vector items = new Vector();
      for (int i = 0; i < count; ++i) {
         items.addElement(readShopEntry(reader));
      }
      return items;
   }

   /**
    * The shop id is stored only after a non-empty list loads, so a failed open leaves
    * pendingCommand as it was.
    */
   public static final void openShop(short shopId) {
      Vector items = Goods.loadShopItems(shopId);
      if (items == null) return;

      GameState.pendingCommand = shopId;
      GameState.requestItems(items);
      Dialog.showItemList(items, null, 0);
   }

   /**
    * Needs a non-empty GameState.stallItems, a player and a bag. After the request is sent, the
    * player is marked busy and its stall title set, which assumes it is an ArmyView.
    */
   public static boolean startStall(String title, Comment player) {
      Vector items = GameState.stallItems;
      if (items == null || items.size() <= 0) {
         return false;
      }
      if (player == null) return false;
      SkillList skills = player.skills;
      if (skills == null) return false;

      ByteReader reader = Network.startStallRequest(title, items);
      if (reader == null) return false;
      if (!Network.send(reader)) return false;

      player.setBusy(true);
      ((ArmyView)player).stallName = title;
      // Flag 4 is set on the bag copy found by instance id; stall entries with no bag match are
      // skipped.
      for (int i = 0; i < items.size(); ++i) {
         Equipment item = (Equipment)items.elementAt(i);
         if (item == null) continue;
         Equipment equip = skills.findByInstance(item.instanceId);
         if (equip == null) continue;
         equip.setFlag(true, 4);
      }
      Dialog.show("\u5f00\u59cb\u6446\u644a", "\u6446\u644a\u5df2\u7ecf\u5f00\u59cb\uff0c\u522b\u4eba\u53ef\u4ee5\u4ece\u60a8\u7684\u644a\u4f4d\u8d2d\u4e70\u5230\u60a8\u4e0a\u67b6\u7684\u5546\u54c1\uff01");
      Dialog.refreshWindow();
      return true;
   }

   /**
    * Loads another player's stall: a name string, a signed count byte, then that many stall-layout
    * entries with flag 4 cleared, shown in list mode 1 with the target.
    */
   public static boolean collectStall(ArmyView target) {
      if (target == null) return false;

      ByteReader reader = Network.stallRequest(target.getId());
      if (!Network.send(reader)) return false;

      reader = Network.receive();
      if (reader == null) return false;

      String stallName = reader.readString();
      byte count = reader.readByte();
      if (count <= 0) return false;

      Vector items = new Vector();
      for (int i = 0; i < count; ++i) {
         Goods item = Goods.readBasicEntry(reader);
         item.setFlag(false, 4);
         items.addElement(item);
      }

      if (items.size() <= 0) {
         Dialog.showMessage("\u6ca1\u6709\u6446\u644a\u7269\u54c1\u4e86");
         return false;
      }
      GameState.requestItems(items);
      Dialog.showItemList(items, target, 1);
      return true;
   }

   /**
    * Captures the search controls as a six-element array in the order restoreState reads: search,
    * page, sort, two fixed bytes of 1, and the filter. Any missing widget or null value except the
    * filter gives null.
    */
   public static Object[] saveState(Dialog dialog) {
      if (dialog == null) {
         return null;
      }

      Object searchValue = new Byte((byte)0);
      // When the focused widget has code 6803 the search value stays byte 0 and child 6801 is not
      // consulted.
      if (dialog.getFocusedWidget().getCode() != 6803) {
         ChildLink searchParam = dialog.findChild(6801);
         if (searchParam == null) return null;
         Widget searchWidget = searchParam.widget;
         if (searchWidget == null || searchWidget.getValue() == null) return null;
         searchValue = searchWidget.getValue();
      }

      Widget pageWidget = dialog.findWidget(6804);
      if (pageWidget == null || pageWidget.getValue() == null) return null;
      Object pageValue = pageWidget.getValue();

      Widget sortWidget = dialog.findWidget(6806);
      if (sortWidget == null || sortWidget.getValue() == null) return null;
      Object sortValue = sortWidget.getValue();

      Widget filterWidget = dialog.findWidget(6802);
      if (filterWidget == null) return null;
      Object filterValue = filterWidget.getValue();

      return new Object[]{
         searchValue,
         pageValue,
         sortValue,
         new Byte((byte)1),
         new Byte((byte)1),
         filterValue
      };
   }

   /**
    * Needs exactly six elements: the first five cast to Byte and the sixth to String, so the
    * stored widget values must have those types. The reply holds a total int and a short entry
    * count of listing-layout items, returned as {items, Integer total}.
    */
   public static Object[] restoreState(Object[] stored, int code, int page) {
      if (stored == null) return null;
      if (stored.length != 6) return null;

      ByteReader reader = Network.restoreRequest(((Byte)stored[0]).byteValue(), ((Byte)stored[1]).byteValue(), ((Byte)stored[2]).byteValue(), ((Byte)stored[3]).byteValue(), ((Byte)stored[4]).byteValue(), (String)stored[5], (short)code, page);
      if (!Network.send(reader)) return null;

      reader = Network.receive();
      if (reader == null) return null;
      int total = reader.readInt();
      Vector items = new Vector();
      short currentPage = reader.readShort();
      for (int i = 0; i < currentPage; ++i) {
         items.addElement(Goods.readDetailedEntry(reader));
      }
      GameState.requestItems(items);
      return new Object[]{items, new Integer(total)};
   }

   /**
    * Reads a signed count byte, so a count byte above 127 gives no entries.
    */
   public static Vector fetchListings() {
      ByteReader reader = Network.listingsRequest();
      if (!Network.send(reader)) return null;

      reader = Network.receive();
      if (reader == null) return null;

      Vector items = new Vector();
      byte count = reader.readByte();
      for (int i = 0; i < count; ++i) {
         items.addElement(Goods.readDetailedEntry(reader));
      }
      GameState.requestItems(items);
      return items;
   }

   /**
    * After the request is sent the item is dropped from GameState.stallItems; no reply is read.
    */
   public static boolean unlistItem(Goods item) {
      if (item == null) return false;
      long listingId = item.listingId;
      if (listingId <= 0L) return false;

      ByteReader reader = Network.unlistRequest(listingId);
      if (!Network.send(reader)) return false;

      if (GameState.stallItems != null) {
         GameState.stallItems.removeElement(item);
      }
      Dialog.showMessage("\u53d6\u6d88\u6302\u552e\u6210\u529f\uff01");
      return true;
   }

   /**
    * Confirmation is asked only when some currency is positive, and a choice of 20 cancels.
    * Success means the request was sent; handleAction then flags the item with 512 and sends
    * action 113.
    */
   public static boolean buyListed(Goods item) {
      if (item == null) return false;
      long listingId = item.listingId;
      if (listingId <= 0L) return false;

      int gold = item.gold;
      int leaf = item.goldLeaf;
      int copper = item.copper;
      if (!ArmyView.hasCurrency(gold, leaf, copper, false)) return false;

      boolean needConfirm = false;
      StringBuffer confirmMsg = new StringBuffer();
      String priceText = "";
      if (gold > 0) {
         priceText = priceText + ColorText.colorize("\u9ec4\u91d1" + gold, 0xFFFF00) + "\n";
      }
      if (leaf > 0) {
         priceText = priceText + ColorText.colorize("\u91d1\u53f6" + leaf, 0x9ACAFF) + "\n";
      }
      if (copper > 0) {
         priceText = priceText + ColorText.colorize("\u94dc\u5e01" + copper, 0xC45712) + "\n";
      }
      if (!Util.isEmpty(priceText)) {
         confirmMsg.append("\u8d2d\u4e70\u8be5\u7269\u54c1\u9700\u8981\u82b1\u8d39\n" + priceText + "\u662f\u5426\u8d2d\u4e70\uff1f");
         needConfirm = true;
      }
      if (needConfirm) {
         byte choice = Dialog.confirm("\u4ea4\u6613\u6240\u8d2d\u4e70", confirmMsg.toString(), 3);
         if (choice == 20) {
            return false;
         }
      }

      ByteReader reader = Network.buyListingRequest(listingId);
      if (!Network.send(reader)) return false;

      return true;
   }

   /**
    * A null equip sends item id 0. recordType is narrowed to a byte and page to a short, and
    * entries use the record layout without a consumed field.
    */
   public static Object[] fetchRecords(int recordType, Equipment equip, int page, int pageSize) {
      ByteReader reader = Network.recordsRequest((byte)recordType, equip != null ? equip.itemId : 0, (byte)1, (byte)1, (short)page, pageSize);
      if (!Network.send(reader)) return null;

      reader = Network.receive();
      if (reader == null) return null;

      Vector items = new Vector();
      int total = reader.readInt();
      short currentPage = reader.readShort();
      for (int i = 0; i < currentPage; ++i) {
         items.addElement(readListingEntry(reader, false));
      }
      GameState.requestItems(items);
      return new Object[]{items, new Integer(total)};
   }

   /**
    * For a stack above 1 the quantity is asked through a Camera prompt; the reply's int replaces
    * item.count. The quote starts from a zeroed three-element price array.
    */
   public static void autoSupply(Dialog dialog, Equipment item) {
      int quantity = item.count;
      if (quantity > 1) {
         Camera camera = Camera.buildRequest(quantity, 19, 2);
         ByteReader reader = Camera.dispatch(camera);
         if (reader == null) return;
         quantity = reader.readInt();
      }
      showSupplyPrice(dialog, item, quantity, new int[3]);
   }

   /**
    * Runs only for dialog kinds 68 and 96. The reply holds a result byte, a count short and two
    * currency ints; result stays -1 when sending or receiving fails.
    */
   public static void showSupplyPrice(Dialog dialog, Equipment item, int quantity, int[] price) {
      if (item == null || price == null) return;
      if (dialog.kind() != 68 && dialog.kind() != 96) return;

      byte result = -1;
      ByteReader reader = Network.supplyRequest(item, quantity, price);
      if (Network.send(reader)) {
         reader = Network.receive();
         if (reader != null) {
            result = reader.readByte();
            short actualCount = reader.readShort();
            int gold = reader.readInt();
            int leaf = reader.readInt();
            // Result 0 completes the supply at once: the stack shrinks by the count the server
            // reports and the two amounts are credited as currencies 11 and 13. A missing player
            // or bag turns it into -1 so the panel is still refreshed.
            if (result == 0) {
               Comment player = GameState.currentPlayer;
               if (player == null || player.skills == null) {
                  result = -1;
               } else {
                  SkillList skills = player.skills;
                  skills.removeStack(item.instanceId, (int)actualCount);
                  player.addCurrency(11, gold);
                  player.addCurrency(13, leaf);
                  Dialog.showMessage("\u81ea\u52a8\u4f9b\u5e94\u7269\u54c1" + actualCount + "\u4e2a," + "\u83b7\u5f97" + (gold > 0 ? ArmyView.currencyLabel(11) + gold + " " : "") + (leaf > 0 ? ArmyView.currencyLabel(13) + leaf + " " : ""));
               }
            } else if (result == 1 || result == 2) {
               // Results 1 and 2 store the quote as {first amount, second amount, count} for the
               // confirmation popup.
               price[0] = gold;
               price[1] = leaf;
               price[2] = actualCount;
            }
         }
      }

      byte mode = result;
      // Zero or negative results only refresh the panel, through showPanel for kind 68 or
      // refreshPanel for kind 96.
      if (mode <= 0) {
         if (dialog.kind() == 68) {
            Dialog.showPanel(dialog, GameState.currentPlayer, false);
         } else if (dialog.kind() == 96) {
            Dialog.refreshPanel(dialog, GameState.currentPlayer);
         }
         return;
      }

      String confirmMsg = "\u552e\u51fa:" + item.name + GameStrings.getText(64) + price[2] + "\n";
      confirmMsg = confirmMsg + "\u4ef7\u683c:" + price[0] + ArmyView.currencyLabel(11) + "," + price[1] + ArmyView.currencyLabel(13) + "\n";
      // Results 1 and 2 differ only in the warning text appended; any other positive result shows
      // the price without a warning.
      if (mode == 1) {
         confirmMsg = confirmMsg + "\u5546\u54c1\u4ef7\u683c\u53ef\u80fd\u670910%\u7684\u6ce2\u52a8,\u6210\u4ea4\u4ef7\u683c\u53ef\u80fd\u7565\u9ad8\u6216\u7565\u4f4e\u4e0a\u8ff0\u4ef7\u683c.";
      } else if (mode == 2) {
         confirmMsg = confirmMsg + "\u5546\u54c1\u4ef7\u683c\u6ce2\u52a8\u8d85\u8fc710%,\u8bf7\u91cd\u65b0\u786e\u8ba4\u6210\u4ea4\u4ef7\u683c.";
      }

      String[] options = new String[]{GameStrings.getText(23), GameStrings.getText(125), GameStrings.getText(4)};
      // The popup handler receives the item and the same price array, so it acts on the quoted
      // numbers.
      Object[] context = new Object[]{item, price};
      ActionHandler popup = ActionHandler2.getInstance();
      Dialog.create(confirmMsg, options, context, popup, (byte)0, dialog);
   }

   /**
    * The quantity passed in is used only when the stack holds at most one; larger stacks ask
    * through a Camera prompt, and a result of zero or less becomes 1.
    */
   public static boolean useItem(Dialog dialog, Goods item, int quantity) {
      if (item == null) {
         return false;
      }

      int actualQuantity = quantity;
      if (item.count > 1) {
         Camera camera = Camera.buildRequest(0, 26, 4);
         ByteReader reader = Camera.dispatch(camera);
         if (reader == null) return false;
         actualQuantity = reader.readInt();
      }
      if (actualQuantity <= 0) actualQuantity = 1;

      ByteReader reader = Network.useRequest(item.listingId, actualQuantity);
      if (!Network.send(reader)) return false;
      // the goods supplied leave the bag
      GameState.currentPlayer.skills.add(item.itemId, -actualQuantity);

      // Using the whole stack or more sets flag 512; otherwise count shrinks, so 5 minus 2 used
      // leaves 3.
      if (item.count <= actualQuantity) {
         item.setFlag(true, 512);
      } else {
         item.count = (short)(item.count - actualQuantity);
      }
      if (dialog != null) {
         dialog.sendAction(113);
      }
      return true;
   }

   /**
    * Buy orders use the record layout with consumed, so each count includes the consumed amount.
    */
   public static Vector fetchBuyOrders() {
      ByteReader reader = Network.buyOrdersRequest();
      if (!Network.send(reader)) return null;

      reader = Network.receive();
      if (reader == null) return null;

      Vector items = new Vector();
      byte count = reader.readByte();
      for (int i = 0; i < count; ++i) {
         items.addElement(Goods.readListingEntry(reader, true));
      }
      GameState.requestItems(items);
      return items;
   }

   /**
    * The returned Integer is the count header, and the vector can be shorter when an entry fails
    * to parse. Unlike the other list fetches, the entries are not passed to
    * GameState.requestItems.
    */
   public static Object[] fetchStallItems(int stallId) {
      ByteReader reader = Network.stallItemsRequest(stallId);
      if (!Network.send(reader)) return null;
      reader = Network.receive();
      if (reader == null) return null;
      Vector items = new Vector();
      short count = 0;
      try {
         count = reader.readShort();
         for (int i = 0; i < count; ++i) {
            Goods item = new Goods();
            Goods.readExtra(item, reader);
            items.addElement(item);
         }
      } catch (Exception ignored) {}
      return new Object[]{items, new Integer(count)};
   }

   /**
    * Sends whatever listingId the item holds and drops it from GameState.stallItems once sent.
    */
   public static boolean withdrawListing(Goods item) {
      if (item == null) return false;
      ByteReader reader = Network.withdrawRequest(item.listingId);
      if (!Network.send(reader)) return false;
      if (GameState.stallItems != null) GameState.stallItems.removeElement(item);
      return true;
   }

   public static boolean reduceStock(Goods item) {
      if (item == null) return false;
      ByteReader reader = Network.reduceRequest(item.listingId);
      if (!Network.send(reader)) return false;
      // An order whose consumed amount reaches its count is removed; otherwise consumed is taken
      // off the count and reset, so count 5 with consumed 2 becomes 3 and 0.
      if (item.consumed >= item.count) {
         if (GameState.stallItems != null) GameState.stallItems.removeElement(item);
      } else {
         item.count = (short)(item.count - item.consumed);
         item.consumed = 0;
      }
      return true;
   }

   /**
    * Always returns true whatever the action. Listing actions cast item to Goods, and the
    * dispatcher is used only when unlisting.
    */
   public static boolean handleAction(Dialog parent, Equipment item, int action) {
      Dispatcher dispatcher = parent.getDispatcher();
      switch (action) {
         case 902:
         case 903:
            ActionHandler2.handleCodeWithTarget(parent, action, (ArmyView)null);
            break;
         case 11092:
            if (item != null) {
               Camera.buyForm(item.count).setContext(parent).apply(item);
            }
            break;
         case 11093:
            if (Goods.unlistItem((Goods)item)) {
               dispatcher.removeItem((Object)item);
               parent.sendAction(108);
            }
            break;
         case 11105:
            GameState.buyWithItemPoints(item, parent);
            break;
         case 11120:
            if (Goods.buyListed((Goods)item)) {
               item.setFlag(true, 512);
               parent.sendAction(113);
               Dialog.show("\u606d\u559c\u60a8", "\u4ea4\u6613\u6240\u7269\u54c1\u8d2d\u4e70\u6210\u529f!");
            }
            break;
         case 11121:
            if (item != null) {
               Camera.recordsForm().open(parent);
            }
            break;
         case 11122:
            if (Goods.reduceStock((Goods)item)) {
               Dialog.refreshList(parent, true);
            }
            break;
         case 11123:
            if (Goods.withdrawListing((Goods)item)) {
               Dialog.refreshList(parent, true);
            }
            break;
         case 11124:
            Goods.useItem(parent, (Goods)item, 0);
      }
      return true;
   }

   /**
    * A Camera prompt supplies gold, leaf and unitPrice; at least one price must be positive and
    * unitPrice must be positive.
    */
   public static boolean publishOrder(Object target, Dialog dialog) {
      ByteReader reader = Camera.request(20);
      if (reader == null) return false;
      int gold = reader.readInt();
      int leaf = reader.readInt();
      int unitPrice = reader.readInt();
      if (gold <= 0 && leaf <= 0 || unitPrice <= 0) return false;
      if (target == null || !(target instanceof Equipment)) return false;

      Equipment item = (Equipment)target;
      boolean success = false;
      if (item != null && (gold > 0 || leaf > 0) && unitPrice > 0) {
         Comment player = GameState.currentPlayer;
         if (player == null) return false;
         reader = Network.publishRequest(item.itemId, (short)unitPrice, gold, leaf);
         if (!Network.send(reader)) return false;
         // Both amounts are charged locally per unitPrice once the request is sent: gold 2 with
         // unitPrice 10 deducts 20 of currency 11.
         player.addCurrency(11, -(gold * unitPrice));
         player.addCurrency(13, -(leaf * unitPrice));
         success = true;
      }
      if (success) {
         Dialog.refreshBuyOrders(dialog);
         Dialog.showMessage("\u53d1\u5e03\u8ba2\u5355\u6210\u529f!");
      }
      return success;
   }
}
