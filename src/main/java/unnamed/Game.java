package unnamed;

import java.util.Vector;

public final class Game implements Updatable
{
	public static byte screenId = -1;  //当前所在的游戏界面.
	public static Player2 hero;      //主角.
	public static Vector cachedItems = new Vector();       //玩家物品.
	private static Actor[] altMapSprites;         //另一张地图上的精灵列表.
	public static Actor[] sprites;              //精灵列表.
	public static byte[] hotkeys = new byte[6];  //快捷键对应的道具ID列表.
	public Callback menu;    //菜单回调.
	private byte dialogMode = 3;   //说话者对话方式.
	public static Game instance;          //引擎实例. 
	private int[][] grid = new int[6][4];   //地图背包中的物品列表.
	private static short fullWidth;    //游戏内全屏时候的地图宽度.
	private static short blinkTimer;    //闪烁计次器. 
	private short[][] cells;         //格子列表.
	private byte dialogIndex;    //对话当前所在文字条.
	private static String[] lines; //文字条.
	private static int counter; //计数器,事件对话计时器.
	private static String[][] choiceLines; //选择对话时候的文字.
	private static byte choiceAnim;   //选择对话的动画.
	private static byte mode;         //选择对话当前所在页.
	private static boolean active;    //选择对话是否开启,事件对话是否开启.
	private static boolean choiceFlag;      //选择对话标记,黑屏标记等等.
	private static byte levelIndex;     //提示框类别.
	private static boolean dirty;     //提示框是否显示.
	private Animation animation;        //动画.
	private short animationId;   //动画ID.
	private short dialogHeight; //动画播放的帧计次器,用于判断播放动画的进度.
	private String[] messageLines;   //消息文字行.
	private byte itemCount;   //每页显示的行数.
	private short scrollOffset;     //滚动位移.
	private short messageY;     //消息Y坐标.
	private byte busyCount;   //消息框内进行表现的计次器.
	private short[] charCounts;        //每一行字符的计数列表.
	private byte columnIndex;     //当前页内所在行数.
	private short choiceAlpha;       //淡入淡出的透明度.
	private boolean choiceActive;            //是否正在淡出.
	private short choiceSelected;             //淡出结束后的等待计次器.
	private short inputY;     //字幕滚动位移.
	private String[] descLines; //滚动字幕文本. 
	private Vector choices;    //可嵌入的物品列表. 
	private short choiceOffset;    //物品列表滚动位移.
	private short   choiceIndex;  //物品列表当前所在行.
	private byte titleIndex;          //物品列表可显示的行数.
	private byte musicState;       //合成界面的阶段,区分列表,弹出框,结果.
	private byte musicOn;             //弹出框当前所在选项.
	private String[] buttonLabels;    //按钮文字.
	private String hintText;     //提示文本.
	private int[] equipIds;              //已嵌入的物品ID列表.
	private boolean dirty2;          //合成是否成功.
	private short cursorRow2;    //光标所在列表的行数2.
	private short scrollOffset2;    //列表滚动到的位移2.
	private byte tabIndex;           //标签页序号.
	private byte shopStage;       //商店划分的各个商品区域,区分是商店首页,交易首页,弹出框.
	private Item bossPanel;       //商品.
	private Vector[] bossLists;  //商品列表.
	private short bossIndex;     //选取的商品数量.
	private int amount;             //商品的总价格.
	private String bossName;   //提示信息.
	private static boolean scrolling;      //是否正在滚动.
	public boolean[] keysDown; //键盘按键的信息.
	
	
	private void updateShop()
	{
		if(shopStage == 0)
		{
			if(Clock.isKeyPressed(65536, true))   //返回.
			{
				bossLists = null;
				
				Game.popState();
				
				if(this.menu != null)	{
					this.releaseTask(this.menu);
					this.advanceSequence();
				}
			}
			else if(Clock.isKeyPressed(49152, true))   //确认.
			{
				if(bossLists == null || bossLists[tabIndex] == null || bossLists[tabIndex].size() <= 0)
					return;
					 
				// The list index is the window offset plus the row inside the window.
				int range = scrollOffset2 + cursorRow2;
				Item p = (Item)bossLists[tabIndex].elementAt(range);
	 
				if(tabIndex == 0)
				{
					if(hero.getGold() < p.price)   
					{
						selectItem((byte)3, p);
					}else {
						selectItem((byte)1, p);
					}
				}else if(tabIndex == 1)
				{
					selectItem((byte)2, p);
				}
			}else if(Clock.isKeyPressed(1024, true))   //上.
			{
				if(cursorRow2 == 0)
				{
					scrollOffset2--;
					scrollOffset2 = scrollOffset2 < 0 ? (short)0 : scrollOffset2;
				}
				
				if(scrollOffset2 + cursorRow2 > 0)  {
					scrolling = true;
					resetScroll();
				}
				
				cursorRow2--;
				cursorRow2 = cursorRow2 < 0 ? (short)0 : cursorRow2;			
			}else if(Clock.isKeyPressed(2048, true))   //下.
			{
				if(bossLists == null || bossLists[tabIndex] == null)
				    return;
			
				// The view shows three rows, cursor 0 to 2. It scrolls only from the bottom row,
				// and only when more than three entries exist. The offset never passes size - 3.
				if(cursorRow2 == 2 && bossLists[tabIndex].size() > 3)
				{
					scrollOffset2++;
					scrollOffset2 = (short)(scrollOffset2 > bossLists[tabIndex].size() - 3 ? 
							 bossLists[tabIndex].size() - 3 : scrollOffset2);
				}
				
				// The scroll flag is set only when a further entry exists below.
				if(scrollOffset2 + cursorRow2 < bossLists[tabIndex].size() - 1)	
				{
					scrolling = true;
					resetScroll();
				}
				
				cursorRow2++;
				cursorRow2 = cursorRow2 > 2 ? (short)2 : cursorRow2;
			}else if(Clock.isKeyPressed(4096, true))   //左.
			{
				cursorRow2 = 0;
				scrollOffset2 = 0;
				
				tabIndex--;
				// Two tabs, buy (0) and sell (1). Left and right wrap between them and reset the
				// cursor and window.
				tabIndex = tabIndex < 0 ? (byte)1 : tabIndex;
			}else if(Clock.isKeyPressed(8192, true))   //右.
			{
				cursorRow2 = 0;
				scrollOffset2 = 0;
				
				tabIndex++;
				tabIndex = tabIndex > 1 ? (byte)0 : tabIndex;
			}
		}else {
			if(shopStage == 3)
			{
				// 114688 combines 65536 with 49152, so back or confirm closes the not-enough-gold
				// notice.
				if(Clock.isKeyPressed(114688, true))
				{
					shopStage = 0;
					Clock.clearKeys();
				}
			}else {
				if(Clock.isKeyPressed(49152, true))
				{
					if(tabIndex == 0)
					{
						// Buying adds one new item per unit, then rebuilds the sell list from the
						// hero's inventory.
						for(int i = 0; i < bossIndex; i++)
						{
							Item item = new Item(bossPanel.id);
							
							hero.addItem(item);
						}
						
						bossLists[1] = hero.listItems(true);
						
						shopStage = 0;
						
						hero.spendGold(amount);
					}else if(tabIndex == 1)
					{
						// The index is taken before stock drops, so the sold-out entry can still
						// be found and removed.
						int index = bossLists[tabIndex].indexOf(bossPanel);
						
						bossPanel.stock -= bossIndex;
						
						if(bossPanel.stock <= 0)
							bossLists[tabIndex].removeElementAt(index);
						bossLists[tabIndex] = hero.listItems(true);
						
						shopStage = 0;
						hero.addGold(amount);
						
						{
							// Selling can shrink the list. With 3 or fewer entries the window
							// resets and the cursor is pulled onto the last entry. For example, k
							// = 2 moves a cursor on row 2 to row 1.
							int k = bossLists[tabIndex].size();
							
							if(k <= 3)
							{
								scrollOffset2 = 0;
								cursorRow2 = (short)(cursorRow2 >= k ? k - 1 : cursorRow2);
							}else {
								// Otherwise the offset is clamped so that three rows stay filled.
								// For example, k = 5 allows at most offset 2.
								scrollOffset2 = (short)(scrollOffset2 >= k - 3 ? k - 3 : scrollOffset2);
							}			
						}
					}
					
					Clock.clearKeys();
				}else if(Clock.isKeyPressed(65536, true))
				{
					shopStage = 0;
					
					bossPanel = null;
					bossName = null;
				}else if(Clock.isKeyPressed(4096, true))  
				{
					bossIndex--;
					// The quantity never drops below 1.
					bossIndex = bossIndex <= 0 ? (short)1 : bossIndex;
					
					Item master = ItemTable.findItem(bossPanel.id);
					// The total always comes from the ItemTable entry: price when buying, value
					// when selling. For example, 3 units at 40 give 120.
					amount = bossIndex * (tabIndex == 0 ? master.price : master.value);
				}else if(Clock.isKeyPressed(8192, true)) 
				{
					int m;
					
					if(tabIndex == 0)
					{
						// The buy limit is what the gold covers, capped at 99. For example, 250
						// gold at price 30 allows 8. Because the confirm step already requires
						// gold of at least price, this limit is at least 1.
						m = hero.getGold() / bossPanel.price;
						m = m > 99 ? 99 : m;
					}else 
					{
						m = bossPanel.stock;
						m = m > 99 ? 99 : m;
					}
					
					bossIndex++;
					bossIndex = (short)(bossIndex > m ? m : bossIndex);
					
					Item master = ItemTable.findItem(bossPanel.id);
					amount = bossIndex * (tabIndex == 0 ? master.price : master.value);	
				}
			}
		}
	}
	
	
	private void selectItem(byte level, Item p)
	{
		// Keys are cleared before any early return, so even a null item swallows the press.
		Clock.clearKeys();

		if(p == null)
			return;

		shopStage = level;
		bossPanel = p;
		
		// Stage 3 only shows the notice. Quantity and total stay untouched.
		if(level == 3)
		{
			bossName = "金币不足，无法购买";
			return;
		}
		
		int value = 0;
		
		// Quantity starts at 1, so the total starts at one unit's price or value.
		if(tabIndex == 0)
		{
			Item master = ItemTable.findItem(p.id);
			value = master.price;
		}else if(tabIndex == 1)
		{
			Item master = ItemTable.findItem(p.id);
			value = master.value;
		}
		
		bossIndex = 1;
		amount = bossIndex * value;
	}
	
	
	private int countPartyMembers()
	{
		int count = 0;
		
		if(equipIds == null)
			return 0;
		
		int temp = equipIds.length;
		
		for(int i = 0; i < temp; i++)
		{
			// -1 marks an empty slot, so this counts the embedded items.
			if(equipIds[i] != -1)
				count += 1;
		}

		return count;
	}
	
	
	private boolean hasItemAtLeast(int id, int count)
	{
		if(equipIds != null && equipIds.length > 0)
		{
			int temp = equipIds.length;
			
			for(int i = 0; i < temp; i++)
			{
				// The id must be embedded in a slot, and the hero must also hold at least count of
				// it. For example, id 13 embedded with 2 held fails a request for 3.
				if(equipIds[i] == id && hero.countItem(id) >= count)
				{
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	
	public final void  advance()
	{
		// While the hero is dead nothing else updates. Only 65536 pressed without 32768 sets
		// pendingState to 1.
		if(hero != null && hero.isDead())
		{
			if(!Clock.isKeyPressed(32768, false) && Clock.isKeyPressed(65536, false))
			{
				Clock.pendingState = 1;
			}
			
			return;
		}
		
		// The flag is read before the notice can be hidden, so on the frame a notice is closed the
		// screen logic below still does not run.
		boolean handled = dirty;
	
		if(handled)
		{
			if(Clock.isKeyPressed(32768, true))
			{
				switch(levelIndex)
				{
					case 0:
						Clock.pendingState = 1;
						hideNotice();
						break;
					case 1:
						// The save runs before the notice closes and the confirmation dialog
						// opens.
						SaveStore.saveGame(SaveStore.version);
						hideNotice();
						
						showChoiceDialog("游戏已保存", false, true);
						break;
					default:
						break;
				}
			}else if(Clock.isKeyPressed(65536, true))
			{
				hideNotice();
			}
		}
		
		if(handled)
			return;
		
		switch(screenId)
		{
			case 27:
				updateProgress();
				break;
			case 29: 
			{
				// dialogHeight walks the sequence frames. On the last frame the animation is
				// released and the screen is popped.
				if(dialogHeight < Animation.getSequenceLength(animation ,animationId) - 1)
				{
					dialogHeight++;
				}else 
				{
					dialogHeight = 0;

					Animation.release(animation);
					animation = null;
			
					if(menu != null)
					{	
						Game.popState();
						
						this.releaseTask(menu);
						this.advanceSequence();
					}	
				}
			}
				break;
			case 35:
				if(screenId == 35)
				{
					// Input waits five frames, so a key still held from before does not close the
					// screen at once.
					if(counter < 5)
					{
						counter++;
					}else 
					{
						if(Clock.isKeyPressed(65536, true))
						{
							lines = null;
		
							Game.popState();
							
							if(instance.menu != null)	{
								instance.releaseTask(instance.menu);
								instance.advanceSequence();
							}
						}
					}
				}
				break;
			case 33:
				updateAnimation();
				break;		
			case 26:
			{
				if(choiceActive)        
				{
					// Fading out drops alpha by 15 per frame, so 255 reaches 0 in 17 frames. It
					// then holds at 0 for five frames before fading in.
					choiceAlpha -= 15;

					if(choiceAlpha <= 0)
						choiceAlpha = 0;
					
					if(choiceAlpha <= 0)
					{
						choiceSelected++;
					
						if(choiceSelected >= 5)
							choiceActive = false;
					}
				}else {
					// Fading in adds 20 per frame and is clamped at 255, where the screen pops.
					choiceAlpha += 20;
				   
					if(choiceAlpha >= 255)
					{
						choiceAlpha = 255;
					 
						Game.popState();
							
						this.releaseTask(menu);
						this.advanceSequence();
					}
				}
			}
				break ;
			case 38:
				if(Clock.isKeyPressed(32768, true))
				{
					if(musicState == 0)
					{
						if(countPartyMembers() > 0)
						{
							dirty2 = false;
							
							int w = countPartyMembers();
							
							// The number of filled slots picks the recipe group. Within a group
							// the first recipe whose inputs are all embedded and held wins, so a
							// more specific recipe must come before a cheaper one that shares its
							// ingredients.
							if(w == 2)
							{
								if(hasItemAtLeast(201, 1) && hasItemAtLeast(13, 3))
								{
									Item nature = hero.findItem(201);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(13);
									Item.consumeMany(nature,3,hero);
									
									Item replace = new Item(205);
									hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(301, 1) && hasItemAtLeast(13, 4))
								{
									Item nature = hero.findItem(301);
									Item.consumeMany(nature,1,hero);
		
									nature = hero.findItem(13);
									Item.consumeMany(nature,4,hero);
									
									Item replace = new Item(306);
									hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(0, 1) && hasItemAtLeast(601, 1))
								{
									Item nature = hero.findItem(0);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(601);
									Item.consumeMany(nature,1,hero);
									
									Item replace = new Item(1);
									hero.addItem(replace);
									
									dirty2 = true;
								}
							}else if(w == 3)
							{
								if(hasItemAtLeast(402, 5) && hasItemAtLeast(404, 3) && hasItemAtLeast(13, 5))
								{
									Item nature = hero.findItem(402);
									Item.consumeMany(nature,5,hero);
		
									nature = hero.findItem(404);
									Item.consumeMany(nature,3,hero);
									
									nature = hero.findItem(13);
									Item.consumeMany(nature,5,hero);
		
									Item replace = new Item(206);
									hero.addItem(replace);
		
									dirty2 = true;
								}
								else if(hasItemAtLeast(204, 1) && hasItemAtLeast(13, 10) && hasItemAtLeast(402, 15))
								{
									Item nature = hero.findItem(204);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(13);
									Item.consumeMany(nature,10,hero);
									
									nature = hero.findItem(402);
									Item.consumeMany(nature,15,hero);
									
									Item replace = new Item(207);
                  hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(301, 1) && hasItemAtLeast(13, 6) && hasItemAtLeast(401, 10))
								{
									Item nature = hero.findItem(301);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(13);
									Item.consumeMany(nature,6,hero);
									
									nature = hero.findItem(401);
									Item.consumeMany(nature,10,hero);
									
									Item replace = new Item(305);
									hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(0, 2) && hasItemAtLeast(601, 1) && hasItemAtLeast(600, 1))
								{
									Item nature = hero.findItem(0);
									Item.consumeMany(nature,2,hero);
									
									nature = hero.findItem(601);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(600);
									Item.consumeMany(nature,1,hero);
									
									Item replace = new Item(2);
									hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(0, 5) && hasItemAtLeast(601, 1) && hasItemAtLeast(503, 1))
								{
									Item nature = hero.findItem(0);
									Item.consumeMany(nature,5,hero);
									
									nature = hero.findItem(601);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(503);
									Item.consumeMany(nature,1,hero);
									
									Item replace = new Item(3);
									hero.addItem(replace);
									
									dirty2 = true;
								}
								else if(hasItemAtLeast(0, 1) && hasItemAtLeast(601, 1) && hasItemAtLeast(4, 1))
								{
									Item nature = hero.findItem(0);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(601);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(4);
									Item.consumeMany(nature,1,hero);
									
									Item replace = new Item(7);
									hero.addItem(replace);
									
									dirty2 = true;
								}
							}
							else if(w == 4)
							{
								if(hasItemAtLeast(304, 1) && hasItemAtLeast(402, 10) && hasItemAtLeast(401, 10) && hasItemAtLeast(13, 8))
								{
									Item nature = hero.findItem(304);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(402);
									Item.consumeMany(nature,10,hero);
									
									nature = hero.findItem(401);
									Item.consumeMany(nature,10,hero);
									
									nature = hero.findItem(13);
									Item.consumeMany(nature,8,hero);

									Item replace = new Item(307);
									hero.addItem(replace);

									dirty2 = true;
								}else if(hasItemAtLeast(3, 1) && hasItemAtLeast(6, 1) && hasItemAtLeast(601, 1) && hasItemAtLeast(600, 3))
								{
									Item nature = hero.findItem(3);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(6);
                  Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(601);
									Item.consumeMany(nature,1,hero);
									
									nature = hero.findItem(600);
									Item.consumeMany(nature,3,hero);
									
									Item replace = new Item(10);
									hero.addItem(replace);
									
									dirty2 = true;
								}
							}
							
							if(dirty2)
							{
								choices = hero.listItems(false);
								
								choiceIndex = 0;
								choiceOffset = 0;
								
								resetSelection();
								musicState = 2;
		
								return;
							}
							
							// A failed combine still clears the slots and shows the result stage,
							// with dirty2 left false.
							resetSelection();
							musicState = 2;
						}
					}
				}else if(Clock.isKeyPressed(16384, true))
				{
					// Confirm, up and down do nothing on an empty list.
					if(choices == null || choices.size() <= 0)
						return;
		
					if(musicState == 0)
					{
						int index = choiceIndex + choiceOffset;
						
						if(index < choices.size())
						{
							musicState = 1;
							musicOn = 0;
							
							return;
						}
					}else if(musicState == 1)
					{
						if(buttonLabels[musicOn].equals("嵌入"))
						{
							int index = choiceIndex + choiceOffset;
							
							if(index <= choices.size() - 1)
							{
								Item p = (Item)choices.elementAt(index);
								
								boolean flag = false;
								
								for(int i = 0, temp = equipIds.length; i < temp; i++)
								{
									if(equipIds[i] == p.id)
										flag = true;
								}
	
								if(flag)
								{
									musicState = 0;
									return;
								}
								
								// Duplicates never take a slot. The item fills the first of the
								// four slots holding -1. When all four are full, the selection is
								// reset and the item goes into slot 0.
								if(equipIds[0] == -1)
								{
									equipIds[0] = p.id;
								}else if(equipIds[1] == -1)
								{
									equipIds[1] = p.id;
								}else if(equipIds[2] == -1)
								{
									equipIds[2] = p.id;
								}else if(equipIds[3] == -1)
								{
									equipIds[3] = p.id;
								}else {
									resetSelection();
									
									equipIds[0] = p.id;
								}
								
								musicState = 0;
								return;
							}
						}else if(buttonLabels[musicOn].equals("取消"))
						{
							musicState = 0;
							return;
						}				
					}
				}else if(Clock.isKeyPressed(65536, true))
				{
					if(musicState == 0)
					{
						Game.popState();

						Images.dialogImage = null;
	
						if(choices != null){
							choices.removeAllElements();
							choices = null;
						}
	
						buttonLabels = null;
						hintText = null;
						equipIds = null;
							
						if(menu != null)
						{
							this.releaseTask(menu);
							this.advanceSequence();
						}
							
						return;
					}else if(musicState == 1)
					{
						musicState = 0;
						return;
					}else if(musicState == 2)
					{
						musicState = 0;
						return;
					}					
				}else if(Clock.isKeyPressed(1024, true))  
				{
					if(choices == null || choices.size() <= 0)
						return;
		
					if(musicState == 0)
					{
						if(choiceIndex + choiceOffset > 0)
						{
							resetScroll();
							showMessage("@" + TextStrings.combineHint + "/");
							
							if(choiceIndex == 0)
							{
								choiceOffset--;
								choiceOffset = choiceOffset < 0 ? (short)0 : choiceOffset;
							}

							choiceIndex--;
							choiceIndex = choiceIndex < 0 ? (short)0 : choiceIndex;
		
							return;
						}
					}else if(musicState == 1)
					{
						musicOn--;
						musicOn = musicOn < 0 ? (byte)0 : musicOn;
		
						return;
					}
				}else if(Clock.isKeyPressed(2048, true))
				{
					if(choices == null || choices.size() <= 0)
						return;
					
					if(musicState == 0)
					{
						// The window has titleIndex rows. It scrolls only from its last row, and
						// the offset never passes size - titleIndex.
						if(choiceIndex == titleIndex - 1 && choices.size() > titleIndex)
						{
							choiceOffset++;
							choiceOffset = (short)(choiceOffset > choices.size() - titleIndex ? choices.size() - titleIndex : choiceOffset);
						}
						
						if(choiceOffset + choiceIndex < choices.size() - 1)
						{
							resetScroll();
							showMessage("@" + TextStrings.combineHint + "/");
						}
						
						choiceIndex++;
						choiceIndex = (short)(choiceIndex > titleIndex - 1 ? titleIndex - 1 : choiceIndex);
		
						return;
					}else if(musicState == 1)
					{
						musicOn++;
						// The popup cursor is clamped to the last button label.
						musicOn = (byte)(musicOn >= buttonLabels.length ? buttonLabels.length - 1 : musicOn);
		
						return;
					}	
				}else if(Clock.isKeyPressed(4096, true))
				{
					//左右键在此界面无作用,只消耗按键.
				}else if(Clock.isKeyPressed(8192, true))
				{
					
					// The right key is consumed and ends the frame.
					return;
				}	
				break;
			case 32:
				updateMenu();
				break;		
			case 34:  
				updateShop();
				break;
			case 36:
				if(descLines == null) 
				{
					closeCaption();
				}else {
					// Captions rise 2 pixels per frame, 4 while 16384 is held.
					inputY -= 2;
								
					if(Clock.isKeyHeld(16384, true))
					{
						inputY -= 2;
					}
							
					// The caption closes once the last line has passed the top. For example, 10
					// lines at font height 16 close when inputY < -144.
					if(inputY < 0 - descLines.length * Clock.fontHeight + Clock.fontHeight)
					{
						closeCaption();
						return;
					}
				}
		
				break;
			case 11:
				TurnEvent.adjustVolume();
				break;
			case 37:
				updateBanner();
				break;
			case 12:
				TurnEvent.turnPage();
				break;
			default:
				updateGame();
				
				// screenId is read again after updateGame, so a screen that updateGame switches to
				// is handled in the same frame.
				switch(screenId)
				{
					case 30:
						if(screenId == 30)
						{
							if(choiceAnim < 5)
								choiceAnim++;
							else if(Clock.isKeyPressed(65536, true))
							{
								// The page stops at choiceLines.length - 2. The next back press on
								// that page closes the dialog.
								if(mode < choiceLines.length - 2)
								{
									mode++;
								}else {
									active = false;
									choiceLines = null;
									
									// The input lock is released only if this dialog set
									// choiceFlag.
									if(choiceFlag)
									{
										Clock.setInputLocked(false);
										choiceFlag = false;
									}
					
									Game.popState();
									
									if(instance.menu != null) {
										instance.releaseTask(instance.menu);
										instance.advanceSequence();
									}
								}
							}
						}
						break;
					case 25:
						if(screenId == 25)
						{
							if(busyCount < 5)
								busyCount++;
							
							// The box slides in by 4 per frame and is clamped at 0. Keys are read
							// only once it has settled.
							messageY += 4;
							messageY = messageY >= 0 ? (short)0 : messageY;
							
							if(messageY >= 0) 
							{
								if(messageLines != null && messageLines.length > 0)
								{
									if(Clock.isKeyPressed(81920, true) && menu != null)
									{
										// The first press completes the line still being typed. A
										// later press turns to the next page of itemCount lines.
										if(charCounts[columnIndex + scrollOffset] < messageLines[columnIndex + scrollOffset].length())
										{
											charCounts[columnIndex + scrollOffset] = (short)messageLines[columnIndex + scrollOffset].length();
											return;
										}
																			
										if(scrollOffset + itemCount < messageLines.length)
										{
											scrollOffset += itemCount;
											columnIndex = 0;
					
											return;
										}
									}else {
										return;
									}
								}else if(!Clock.isKeyPressed(114688, true) || menu == null)
								{
									return;
								}
								
								resetScreen();
							}
						}
						break;
					default:
						break;
				}
				break;		
				
		}
		
	}
	
}
