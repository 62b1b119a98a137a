/*
 * Loads and interprets a compact bytecode script format read from the "/sc.hy" resource. init
 * buffers the whole resource in memory. loadScript decodes one script into an array of short lines
 * and pulls in the scripts it calls. run repeatedly calls executeCommand, which copies operands
 * into args, dispatches on the opcode to change variables, strings, areas, labels or GameCanvas
 * and player state, and then calls advance to step to the next line. All state is static: the
 * current script and line, a nine-entry call stack, the byte variables and the shared strings
 * table; commands that call pause clear running, so resume or setScript must be called before run
 * continues.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds only static state; the constructor just records the canvas, so all script state is shared
 * by the whole program.
 */
public final class ScriptRunner {

   // ============================================================
   // Strings table
   // ============================================================
   public static Vector strings = new Vector();

   // ============================================================
   // Script variables
   // ============================================================
   public static byte[] variables;

   // ============================================================
   // 3-D script array: script, line, opcode and operands
   // ============================================================
   public static short[][][] scripts;

   // ============================================================
   // Command arguments and call stack
   // ============================================================
   public static short[] args;
   /**
    * Each entry holds a caller's script id and the line of its call; init allocates nine entries,
    * so calls nest at most nine deep, and popCall resumes on the line after the stored one.
    */
   public static short[][] callStack;
   /**
    * Number of live entries in callStack; at zero, a return or the end of a script pauses the
    * engine instead of popping.
    */
   public static byte callDepth;
   /**
    * Index into scripts of the script being executed; changed by setScript, pushCall and popCall.
    */
   public static short currentScript;
   /**
    * Index of the next line to run; a value equal to the script's length means it has finished,
    * which run checks before each step.
    */
   public static short currentLine;
   /**
    * Cleared by pause and set by init, resume and setScript; run loops only while it is true.
    */
   public static boolean running;
   /**
    * Set when a script finishes with an empty call stack or through endScript, and cleared before
    * each command, so it stays true until the next command executes.
    */
   private static boolean waiting;

   // ============================================================
   // Areas and labels placed by scripts
   // ============================================================
   public static int[] areaScripts;
   /**
    * areaPositions, areaSizes and areaScripts are parallel arrays indexed 0 to areaCount-1; opcode
    * 6 fills slot areaCount with position, size and script id, then increments it.
    */
   public static int[][] areaPositions;
   public static int[][] areaSizes;
   /**
    * Only resetArrays sets this back to zero, together with allocating ten slots per array.
    */
   public static int areaCount;
   /**
    * labelTexts, labelPositions and labelSizes are parallel in the same way, filled by opcode 1 at
    * slot labelCount.
    */
   public static String[] labelTexts;
   public static int[][] labelPositions;
   public static int[][] labelSizes;
   public static int labelCount;

   // ============================================================
   // Application reference
   // ============================================================
   private static GameCanvas canvas;

   // ============================================================
   // Script file contents
   // ============================================================
   public static ByteArrayInputStream scriptData;

   // Scripts loaded so far, unloaded together by unloadPending
   private static Vector pendingScripts = new Vector();

   // ============================================================
   // Constructor
   // ============================================================
   public ScriptRunner(GameCanvas gameCanvas) {
      canvas = gameCanvas;
   }

   // ============================================================
   // init — open the script file, load main script #0
   // ============================================================
   public static void init(String scriptName) {
      try {
         // Order matters: the file must be buffered before loadScript reads it, and loading with
         // onlyIfMissing false reads the full header, allocating variables and a scripts array
         // sized by the stored count before decoding script 0.
         openScriptFile();
         resetArrays();
         // Nine frames of script id and line.
         callStack = new short[9][2];
         callDepth = 0;
         currentScript = 0;
         currentLine = 0;
         loadScript(currentScript, false);
         // Seventeen slots, so a command can pass at most seventeen operand values.
         args = new short[17];
         running = true;
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // reset — close file, free all arrays
   // ============================================================
   public static void reset() {
      // Runs while scripts is still allocated, so each recorded script's string slots are blanked
      // before the table is emptied.
      unloadPending();
      closeScriptFile();
      strings.removeAllElements();
      variables = null;
      scripts = null;
      callStack = null;
      args = null;
      areaScripts = null;
      areaPositions = null;
      areaSizes = null;
      labelTexts = null;
      labelPositions = null;
      labelSizes = null;
      // Leaves fresh empty area and label arrays rather than nulls; init is still needed before
      // scripts can run again.
      resetArrays();
   }

   // ============================================================
   // resetArrays — allocate empty area and label arrays
   // ============================================================
   public static void resetArrays() {
      areaCount = 0;
      areaScripts = new int[10];
      areaPositions = new int[10][2];
      areaSizes = new int[10][2];
      labelCount = 0;
      labelTexts = new String[10];
      labelPositions = new int[10][2];
      labelSizes = new int[10][2];
   }

   // ============================================================
   // setMode — set script-mode flag (variable slot 3)
   // ============================================================
   public static void setMode(byte mode) {
      // Requires variables to have been loaded by init; condition lines and commands later read
      // this as variable 3.
      variables[3] = mode;
   }

   // ============================================================
   // readHeader — read the variables and the script count from stream
   // ============================================================
   private static void readHeader(DataInputStream in, boolean skip) {
      try {
         // Header layout: a short variable count, that many bytes of initial values, then a short
         // script count; the stream must be at the start of the data.
         short varCount = in.readShort();
         if (skip) {
            // Skips the variable bytes plus the two-byte script count, keeping variables and
            // decoded scripts already in memory; for a count of 20 this passes 22 bytes.
            in.skip(varCount + 2);
         } else {
            // Replaces every variable with its initial value from the file.
            variables = new byte[varCount];

            for(int i = 0; i < varCount; ++i) {
               variables[i] = in.readByte();
            }

            short scriptCount = in.readShort();
            // A new empty scripts array drops every script decoded before; only entries loaded
            // afterwards are filled.
            scripts = new short[scriptCount][][];
         }
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // openScriptFile — read the entire sc.hy file into scriptData
   // ============================================================
   private static void openScriptFile() {
      try {
         // The whole resource is copied into memory once, with the buffer sized by available(), so
         // later loads rewind with reset instead of reopening it.
         DataInputStream in = new DataInputStream(ScriptRunner.class.getResourceAsStream("/sc.hy"));
         byte[] data = new byte[in.available()];
         in.readFully(data);
         scriptData = new ByteArrayInputStream(data);
         in.close();
      } catch (IOException e) {
         ;
      }
   }

   // ============================================================
   // closeScriptFile — close and drop scriptData
   // ============================================================
   private static void closeScriptFile() {
      try {
         scriptData.close();
         // Dropping the reference lets the buffered bytes be collected; loadScript cannot work
         // again until openScriptFile runs.
         scriptData = null;
      } catch (IOException e) {
         ;
      }
   }

   // ============================================================
   // loadScript — read one script from scriptData
   // ============================================================
   public static void loadScript(int id, boolean onlyIfMissing) {
      try {
         // Already decoded scripts are left alone when onlyIfMissing is true; init is the caller
         // that passes false.
         if (onlyIfMissing && scripts[id] != null) {
            return;
         }

         // Reads start at the beginning of the buffered file, because every load ends by rewinding
         // scriptData.
         DataInputStream in = new DataInputStream(scriptData);
         // Passing onlyIfMissing as skip means only a full load resets variables and the scripts
         // array, while on-demand loads leave both untouched.
         readHeader(in, onlyIfMissing);
         // After the header comes a table of four-byte entries, one per script; skipping id*4
         // bytes reaches this script's entry, e.g. 8 bytes for id 2.
         in.skip(id * 4);
         // The entry is a byte distance counted from just after the entry itself to the script
         // body.
         in.skip(in.readInt());
         // Each body starts with a short line count, then per line a short opcode, a byte operand
         // count and the operands.
         short lineCount = in.readShort();
         Vector calls = new Vector();
         // Set before any callee is visited, so a cycle of calls back into this id sees it as
         // loaded and the recursion below stops.
         scripts[id] = new short[lineCount][];

         for(int line = 0; line < lineCount; ++line) {
            int pos = 0;
            short opcode = in.readShort();
            short operandCount = (short)in.readByte();
            // Opcode -1 is a condition line: each operand is a comparison of five shorts (left
            // type, left value, operator, right type, right value) plus one trailing jump offset,
            // so 2 conditions take 2 + 10 + 1 = 13 shorts; other lines store a type and value per
            // operand, e.g. 3 operands take 8 shorts.
            if (opcode == -1) {
               scripts[id][line] = new short[2 + operandCount * 5 + 1];
            } else {
               scripts[id][line] = new short[2 + operandCount * 2];
            }

            // Slots 0 and 1 always hold opcode and operand count, which executeCommand,
            // checkConditions and unloadScript rely on.
            scripts[id][line][pos++] = opcode;
            scripts[id][line][pos++] = operandCount;

            for(int i = 0; i < operandCount; ++i) {
               if (opcode == -1) {
                  // A condition reads its left operand, then the operator as a single byte, then
                  // falls through to read the right operand.
                  readOperand(in, scripts[id][line], pos);
                  pos += 2;
                  scripts[id][line][pos++] = (short)in.readByte();
               }

               // readOperand writes the type at pos and the value at pos+1.
               readOperand(in, scripts[id][line], pos);
               pos += 2;
            }

            if (opcode == -1) {
               // The jump offset, added to the line index when a condition fails.
               scripts[id][line][pos++] = in.readShort();
            }

            // For a call line (-2) the last operand value is the callee id, queued so the callee
            // can be loaded once this script is done; nothing is queued while loading the script
            // whose id equals player.baseDamage.
            if (opcode == -2 && id != GameCanvas.player.baseDamage) {
               String callee = "" + scripts[id][line][pos - 1];
               calls.addElement(callee);
            }
         }

         // Closing also closes scriptData, which has no effect on a byte-array stream, and reset
         // rewinds it to its start so the next load can read the header again.
         in.close();
         scriptData.reset();
         // Every load that gets this far is recorded, so unloadPending can later free it.
         recordScript(id);

         // Callees are loaded only after the stream is rewound, because each nested load reads the
         // shared stream from its start; loading is depth-first, so callees of callees are pulled
         // in the same way.
         for(int i = 0; i < calls.size(); ++i) {
            String entry = (String)calls.elementAt(i);
            int callee = Integer.parseInt(entry);
            loadScript(callee, true);
         }

         calls.removeAllElements();
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // unloadScript — remove a script from memory
   // ============================================================
   public static void unloadScript(int id) {
      try {
         if (scripts[id] != null) {
            for(int line = 0; line < scripts[id].length; ++line) {
               short opcode = scripts[id][line][0];
               // Only non-negative opcodes are scanned; condition lines and other negative opcodes
               // keep their strings in the table.
               if (opcode >= 0) {
                  short operandCount = scripts[id][line][1];

                  for(int i = 0; i < operandCount; ++i) {
                     // Operands sit at 2+2i (type) and 3+2i (value); types 13 and 14 hold
                     // string-table indexes.
                     short type = scripts[id][line][2 + i * 2];
                     if (type == 13 || type == 14) {
                        short stringIndex = scripts[id][line][3 + i * 2];
                        // The slot is blanked rather than removed so indexes held by other loaded
                        // scripts stay valid; readOperand reuses blank slots for new text.
                        strings.setElementAt("", stringIndex);
                     }
                  }
               }
            }

            // A later call, area or opcode -5 decodes the script again from the file.
            scripts[id] = null;
         }
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // readOperand — read one operand from DataInputStream
   // ============================================================
   private static void readOperand(DataInputStream in, short[] line, int pos) {
      try {
         // The type byte decides the value's size: 10, 11, 12 and 17 read a short, 13 and 14 a
         // string, 15 and 16 a byte; any other type reads nothing more and stores 0.
         byte type = in.readByte();
         short value = 0;
         switch(type) {
         case 10:
         case 11:
         case 12:
         case 17:
            value = in.readShort();
            break;
         case 13:
         case 14:
            String text = "";
            // A string is a short length followed by that many two-byte chars.
            short length = in.readShort();

            for(int i = 0; i < length; ++i) {
               text = text + in.readChar();
            }

            // reuse a freed slot of the strings table if there is one
            for(int i = 0; i < strings.size(); ++i) {
               String entry = (String)strings.elementAt(i);
               // The first blank entry is taken, so freed slots are filled from the lowest index;
               // null entries are passed over.
               if (entry != null && entry.equals("")) {
                  strings.setElementAt(text, i);
                  // Stores the pair here and returns early because value was not set on this path.
                  short stringIndex = (short)i;
                  line[pos++] = (short)type;
                  line[pos] = stringIndex;
                  return;
               }
            }

            // With no blank slot the text is appended and its index is the new last position, e.g.
            // 5 when the table held 5 entries.
            strings.addElement(text);
            value = (short)(strings.size() - 1);
            break;
         case 15:
         case 16:
            // Byte values keep their sign when widened to short.
            value = (short)in.readByte();
         }

         line[pos++] = (short)type;
         line[pos] = value;
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // checkConditions — evaluate OP_COND prefix; skip if not met
   // ============================================================
   private static void checkConditions() {
      // Only called for condition lines, whose slot 1 is the number of five-short conditions.
      short count = scripts[currentScript][currentLine][1];

      for(int i = 0; i < count; ++i) {
         // Conditions are combined with AND and the first one that fails ends the check; condition
         // i starts at 2 + 5i, e.g. 7 for the second.
         if (!compare(scripts[currentScript][currentLine][2 + i * 5], scripts[currentScript][currentLine][2 + i * 5 + 1], scripts[currentScript][currentLine][2 + i * 5 + 2], scripts[currentScript][currentLine][2 + i * 5 + 3], scripts[currentScript][currentLine][2 + i * 5 + 4])) {
            int last = scripts[currentScript][currentLine].length - 1;
            short offset = scripts[currentScript][currentLine][last];
            currentLine += offset;
            return;
         }
      }

   }

   // ============================================================
   // compare — evaluate a single condition
   // ============================================================
   private static boolean compare(int leftType, int left, int op, int rightType, int right) {
      // Type 10 marks an operand as a variable index whose value is read from variables; any other
      // type is used as the literal value.
      if (leftType == 10) {
         left = variables[left];
      }

      if (rightType == 10) {
         right = variables[right];
      }

      // Operator codes 10 to 15 select ==, !=, <, >, <= and >=, any other code gives false; e.g.
      // leftType 10, left 4 with variables[4] = 2, op 12, rightType 11, right 3 evaluates 2 < 3,
      // true.
      switch(op) {
      case 10:
         if (left == right) {
            return true;
         }

         return false;
      case 11:
         if (left != right) {
            return true;
         }

         return false;
      case 12:
         if (left < right) {
            return true;
         }

         return false;
      case 13:
         if (left > right) {
            return true;
         }

         return false;
      case 14:
         if (left <= right) {
            return true;
         }

         return false;
      case 15:
         if (left >= right) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   // ============================================================
   // setScript — set <running>, <currentScript>, <currentLine>
   // ============================================================
   public static void setScript(int id) {
      running = true;
      currentScript = (short)id;
      currentLine = 0;
   }

   // ============================================================
   // run — main run loop; executes until not running or done
   // ============================================================
   public static void run() {
      try {
         // Nothing runs if the current script was never loaded.
         if (scripts[currentScript] == null) {
            return;
         }

         // Executes lines until a command pauses, the position runs past the end, or the current
         // script is unloaded.
         while(running) {
            if (currentLine >= scripts[currentScript].length) {
               return;
            }

            executeCommand();
            // A command such as -6 can unload the script being executed; stopping here avoids
            // indexing a null entry.
            if (scripts[currentScript] == null) {
               return;
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   // ============================================================
   // isIdle — return true if the script engine is not running
   // ============================================================
   public static boolean isIdle() {
      if (!running) {
         return true;
      } else {
         return false;
      }
   }

   // ============================================================
   // pause — stop the script engine and hint to the GC
   // ============================================================
   public static void pause() {
      // With running false, run returns after the current command; System.gc only requests a
      // collection.
      running = false;
      System.gc();
   }

   // ============================================================
   // resume — set <running> to true (resume after any pause)
   // ============================================================
   public static void resume() {
      // Does not change the position, so run continues from currentLine.
      running = true;
   }

   // ============================================================
   // clearWaitFlag — clear the "waiting" flag
   // ============================================================
   private static void clearWaitFlag() {
      waiting = false;
   }

   // ============================================================
   // setWaitFlag — set the "waiting" flag
   // ============================================================
   private static void setWaitFlag() {
      waiting = true;
   }

   // ============================================================
   // isWaiting — return true once the script has reached its end
   // ============================================================
   public static boolean isWaiting() {
      return waiting;
   }

   // ============================================================
   // executeCommand — dispatch and execute one script instruction
   // ============================================================
   private static void executeCommand() {
      try {
         // Out-of-range lines do nothing, so a script that has ended leaves the position
         // unchanged.
         if (currentLine >= 0 && currentLine < scripts[currentScript].length) {
            if (scripts[currentScript] == null) {
               loadScript(currentScript, true);
            }

            short opcode;
            // For every line except conditions, the operand values (not their types) at 3, 5, 7,
            // ... are copied so args[i] is operand i's value; condition lines leave args as the
            // previous command left it.
            if ((opcode = scripts[currentScript][currentLine][0]) != -1) {
               short argCount = scripts[currentScript][currentLine][1];
               int pos = 3;

               for(int i = 0; i < argCount; ++i) {
                  args[i] = scripts[currentScript][currentLine][pos];
                  pos += 2;
               }
            }

            // Cleared before every command, so isWaiting is true only right after a script ends.
            clearWaitFlag();
            switch(opcode) {
            // -6 unloads and -5 loads the script with id args[0]; the load is skipped when it is
            // already present.
            case -6:
               unloadScript(args[0]);
               break;
            case -5:
               loadScript(args[0], true);
               break;
            case -4:
               endScript();
               break;
            // -3 returns: with a caller on the stack, popCall resumes after the call line,
            // otherwise the engine pauses on this line; both skip advance, since popCall already
            // moves past the call.
            case -3:
               if (callDepth > 0) {
                  popCall();
                  return;
               }

               pause();
               return;
            case -2:
               pushCall();
               loadScript(currentScript, true);
               return;
            // A failing condition moves currentLine by its offset; advance below then steps one
            // further.
            case -1:
               checkConditions();
               break;
            case 1:
               // Opcode 1 adds a label: position from args 0 and 1, size from args 2 and 3, text
               // from string index args[4].
               labelPositions[labelCount][0] = args[0];
               labelPositions[labelCount][1] = args[1];
               labelSizes[labelCount][0] = args[2];
               labelSizes[labelCount][1] = args[3];
               labelTexts[labelCount] = (String)strings.elementAt(args[4]);
               ++labelCount;
               break;
            case 2:
               // Opcode 2 truncates args[1] to a byte, so 300 is stored as 44.
               variables[args[0]] = (byte)args[1];
               break;
            case 3:
               GameCanvas.player.lastMessage = (String)strings.elementAt(args[0]);
               break;
            case 5:
               // Opcode 5 shows a dialog whose type is args[0] and whose text is copied from
               // string args[1], then pauses the engine.
               GameCanvas.dialogType = (byte)args[0];
               GameCanvas.dialogText = new char[((String)strings.elementAt(args[1])).length()];
               System.arraycopy(((String)strings.elementAt(args[1])).toCharArray(), 0, GameCanvas.dialogText, 0, GameCanvas.dialogText.length);
               GameCanvas.doneFlag = true;
               GameCanvas.isPaused = true;
               if (GameCanvas.player.twoSided) {
                  GameCanvas.closeMenu();
               }

               // The byte cast matches when args[0] is -101 or a value with the same low byte,
               // such as 155.
               if ((byte)args[0] == -101) {
                  GameCanvas.waitMode = 3;
                  GameCanvas.canSkip = false;
               }

               pause();
               break;
            case 6:
               // Opcode 6 adds a trigger area and loads its script before the area is counted.
               areaPositions[areaCount][0] = args[0];
               areaPositions[areaCount][1] = args[1];
               areaSizes[areaCount][0] = args[2];
               areaSizes[areaCount][1] = args[3];
               areaScripts[areaCount] = args[4];
               loadScript(areaScripts[areaCount], true);
               ++areaCount;
               break;
            case 7:
               // Opcode 7 sets the player mode before warping to args 0 to 2; args[4] equal to 1
               // also refreshes the display.
               GameCanvas.player.setMode(args[3]);
               GameCanvas.warpPlayer(args[0], args[1], args[2]);
               if (args[4] == 1) {
                  GameCanvas.refreshDisplay();
               }
               break;
            case 8:
               GameCanvas.player.itemScript = args[0];
               break;
            case 9:
               // Opcode 9 builds an item: category and id come from variables 16 and 8, name and
               // text from string indexes args[0] and args[1], and args[5] effect pairs follow.
               byte category = variables[16];
               byte itemId = variables[8];
               Item item = new Item();
               String name = (String)strings.elementAt(args[0]);
               String text = (String)strings.elementAt(args[1]);
               short effectCount = args[5];
               int[] types = new int[effectCount];
               int[] values = new int[effectCount];

               for(int i = 0; i < effectCount; ++i) {
                  // Effect i takes its type from args[6 + 2i] and value from args[7 + 2i]; with 2
                  // effects these are args 6, 8 and 7, 9, and the seventeen arg slots allow at
                  // most five effects.
                  types[i] = args[5 + i * 2 + 1];
                  values[i] = args[5 + i * 2 + 2];
               }

               // two shorts packed into one int
               int packed = args[3] << 16 | args[4] & 0xffff;
               // args[3] fills the high 16 bits and args[4] the low 16; masking keeps a negative
               // args[4] from overwriting the high half, so 1 and -1 give 0x0001FFFF, which is
               // 131071.
               item.setup(category, itemId, name, text, packed, types, values, args[2]);
               GameCanvas.player.setBagItem(item);
               break;
            case 11:
               GameCanvas.player.baseDamage = args[0];
               break;
            case 12:
               // Opcode 12 picks one player setter by args[0] from 1 to 7, each given args 1 to 3;
               // other values do nothing.
               switch(args[0]) {
               case 1:
                  GameCanvas.player.setStats(args[1], args[2], args[3]);
                  break;
               case 2:
                  GameCanvas.player.setHit(args[1], args[2], args[3]);
                  break;
               case 3:
                  GameCanvas.player.calculateMaxHealth(args[1], args[2], args[3]);
                  break;
               case 4:
                  GameCanvas.player.calculateMaxMagic(args[1], args[2], args[3]);
                  break;
               case 5:
                  GameCanvas.player.calculateRange(args[1], args[2], args[3]);
                  break;
               case 6:
                  GameCanvas.player.calculateSpeed(args[1], args[2], args[3]);
                  break;
               case 7:
                  GameCanvas.player.calculateChance(args[1], args[2], args[3]);
               }
               break;
            case 13:
               GameCanvas.player.skillScript = args[0];
               break;
            case 14:
               // Opcode 14 stores the skill in the slot held by variables[10], which reward kind 3
               // of opcode 28 sets when a skill is learned.
               byte skillSlot = variables[10];
               Skill skill = new Skill();
               skill.name = (String)strings.elementAt(args[0]);
               skill.description = (String)strings.elementAt(args[1]);
               skill.mpCost = args[2];
               skill.basePower = args[3];
               skill.kind = args[4];
               GameCanvas.player.setSkill(skill, skillSlot);
               break;
            case 15:
               // Opcodes 15 and 16 turn a lookup result into a 0 or 1 flag, where a negative
               // result means not found; 15 writes variables[11], 16 the variable numbered
               // args[0].
               if (GameCanvas.player.findQuestById(args[0]) < 0) {
                  variables[11] = 0;
               } else {
                  variables[11] = 1;
               }
               break;
            case 16:
               if (GameCanvas.player.findQuestId(args[1]) < 0) {
                  variables[args[0]] = 0;
               } else {
                  variables[args[0]] = 1;
               }
               break;
            case 17:
               // Opcode 17 adds a quest, passing true only when args[3] is 1, and shows a notice
               // made of a fixed prefix and the title string args[1].
               GameCanvas.player.addQuest(args[0], (String)strings.elementAt(args[1]), (String)strings.elementAt(args[2]), args[3] == 1);
               GameCanvas.showNotice("任务|" + strings.elementAt(args[1]));
               break;
            case 18:
               // Values written into variables are cast to byte and keep only their low eight
               // bits.
               variables[12] = (byte)GameCanvas.player.currentLocation;
               break;
            case 19:
               GameCanvas.player.setQuestCompletionRequirement(args[0]);
               break;
            case 20:
               GameCanvas.player.markCurrentQuestAsComplete(args[0]);
               break;
            case 21:
               // Opcode 21 ends the quest and then calls script args[0] like -2 but without
               // loading it, so that script must already be in memory; returning skips advance.
               GameCanvas.player.endQuest();
               pushCall();
               GameCanvas.refreshDisplay();
               return;
            case 22:
               // Opcode 22 also clears both GameCanvas flags that opcode 5 sets.
               Player2.sharedCounter = args[0];
               GameCanvas.doneFlag = false;
               GameCanvas.isPaused = false;
               break;
            case 23:
               variables[args[0]] = (byte)Player2.sharedCounter;
               break;
            case 24:
               variables[args[0]] = (byte)GameCanvas.randomInRange(0, args[1]);
               break;
            case 25:
               // The byte increment wraps, so 127 becomes -128.
               ++variables[args[0]];
               break;
            case 26:
               // Both player flags get the same value: true only when args[0] is 1.
               GameCanvas.player.dead = GameCanvas.player.twoSided = args[0] == 1;
               break;
            case 27:
               // Opcode 27 sets a mode: args[1] of -1 targets the hero, a positive value makes
               // actor args[1] the new partner, and 0 or below -1 targets the existing partner and
               // records args[0] as selectedIndex; the first two cases first set the old partner's
               // mode to -1.
               if (args[1] == -1) {
                  if (GameCanvas.player.partner != null) {
                     GameCanvas.player.partner.mode = -1;
                  }

                  GameCanvas.player.hero.mode = args[0];
                  GameCanvas.currentHero.setAnimation(args[0], true);
               } else if (args[1] > 0) {
                  if (GameCanvas.player.partner != null) {
                     GameCanvas.player.partner.mode = -1;
                  }

                  Actor2 partner = Actor2.actors[args[1]];
                  partner.mode = args[0];
                  GameCanvas.currentHero.setAnimation(args[0], true);
                  GameCanvas.player.partner = partner;
               } else {
                  GameCanvas.player.selectedIndex = args[0];
                  GameCanvas.player.partner.mode = args[0];
                  GameCanvas.currentHero.setAnimation(args[0], true);
               }

               // After any branch the player is locked, skipping is disabled and the engine
               // pauses.
               GameCanvas.player.locked = true;
               GameCanvas.canSkip = false;
               GameCanvas.waitMode = 0;
               pause();
               break;
            case 28:
               // Opcode 28 walks a variable-length list of args[0] rewards, each a kind followed
               // by its fields: kinds 0, 1 and 4 take one value, 2 takes code, quantity and name,
               // 3 takes skill index and name, and an unknown kind consumes only itself; e.g. args
               // 2,0,50,1,20 gives money 50 then experience 20.
               short rewardCount = args[0];
               int argIndex = 1;
               String summary = "";

               for(int i = 0; i < rewardCount; ++i) {
                  switch(args[argIndex++]) {
                  case 0:
                     short money = args[argIndex++];
                     GameCanvas.player.addMoney(money);
                     summary = summary + "金钱  +" + money + "|";
                     break;
                  case 1:
                     short experience = args[argIndex++];
                     int gained = GameCanvas.player.addExperience(experience);
                     // The notice shows the amount returned by addExperience rather than the
                     // requested amount.
                     summary = summary + "经验  +" + gained + "|";
                     break;
                  case 2:
                     short itemCode = args[argIndex++];
                     // The code splits into group and index by hundreds, e.g. 312 gives group 3,
                     // index 12.
                     int itemGroup = itemCode / 100;
                     int itemIndex = itemCode % 100;
                     short quantity = args[argIndex++];
                     String itemName = (String)strings.elementAt(args[argIndex++]);
                     // The item is listed and queued in pendingRewards only when compactBag
                     // returns a positive value.
                     if (GameCanvas.player.compactBag() > 0) {
                        if (quantity == 1) {
                           summary = summary + itemName + "|";
                        } else {
                           summary = summary + itemName + " x" + quantity + "|";
                        }

                        Player2.pendingRewards.addElement(new int[]{itemGroup, itemIndex, quantity});
                     }
                     break;
                  case 3:
                     short skillIndex = args[argIndex++];
                     String skillName = (String)strings.elementAt(args[argIndex++]);
                     // A level below zero means not yet learned; learning sets it to 0 and records
                     // the index in variables[10].
                     if (GameCanvas.player.skillLevels[skillIndex] < 0) {
                        GameCanvas.player.skillLevels[skillIndex] = 0;
                        variables[10] = (byte)skillIndex;
                        GameCanvas.showNotice("习得|" + skillName);
                     }
                     break;
                  case 4:
                     Actor.rewardValue = args[argIndex++];
                  }
               }

               // Each listed reward ends with a separator, and the notice appears only when
               // something was listed.
               if (!summary.equals("")) {
                  GameCanvas.showNotice("获得|" + summary);
               }
               break;
            case 29:
               // Opcode 29 reads args[1] requirements of four values each (id, name index, notify
               // flag, required count) from args[2] on, with collected counts starting at zero;
               // args[0] of -1 targets the current quest, any other value quest args[0], and the
               // seventeen arg slots allow at most three requirements.
               short requirementCount = args[1];
               int[] ids = new int[requirementCount];
               String[] names = new String[requirementCount];
               int[] notifyFlags = new int[requirementCount];
               int[] requiredCounts = new int[requirementCount];
               int[] collectedCounts = new int[requirementCount];

               for(int i = 0; i < requirementCount; ++i) {
                  ids[i] = args[2 + i * 4];
                  names[i] = (String)strings.elementAt(args[3 + i * 4]);
                  notifyFlags[i] = args[4 + i * 4];
                  requiredCounts[i] = args[5 + i * 4];
               }

               if (args[0] == -1) {
                  GameCanvas.player.setRequiredItemsForQuest(ids, names, notifyFlags, requiredCounts, collectedCounts);
               } else {
                  GameCanvas.player.updateQuestRequirements(args[0], ids, names, notifyFlags, requiredCounts, collectedCounts);
               }
               break;
            case 30:
               variables[17] = (byte)GameCanvas.player.compactBag();
               break;
            case 31:
               GameCanvas.markLoaded();
               break;
            case 32:
               GameCanvas.player.baseMagic = args[0];
               break;
            case 33:
               // Opcode 33 reads args[0] pairs of quest item and amount and collects each item
               // once per unit, so an amount of 3 calls collectQuestItem three times.
               for(int i = 0; i < args[0]; ++i) {
                  short questItem = args[1 + i * 2];
                  short amount = args[2 + i * 2];

                  for(int k = 0; k < amount; ++k) {
                     GameCanvas.player.collectQuestItem(questItem);
                  }
               }
               break;
            case 34:
               // Opcode 34 writes variables[11], the same flag slot opcode 15 uses, so a following
               // condition can read it.
               variables[11] = (byte)GameCanvas.player.checkItemForQuest(args[0]);
               break;
            case 35:
               GameCanvas.frameCounter2 = args[0];
               // Any non-zero args[1] allows skipping.
               GameCanvas.canSkip = args[1] != 0;
               break;
            case 36:
               // Opcode 36 acts only when args[0] is -1.
               if (args[0] == -1) {
                  GameCanvas.player.setMode(args[1]);
               }
               break;
            case 37:
               GameCanvas.cameraFollow = true;
               GameCanvas.setDefaultScrollSpeed();
               GameCanvas.setScreen(4);
               // An args[0] of -1 keeps the current facing.
               if (args[0] != -1) {
                  GameCanvas.player.setFacing(args[0]);
               }
               break;
            case 38:
               // Opcode 38 scrolls the camera when args[0] is -100, or starts a move for the hero
               // (-1) or actor args[0], setting waitMode in each case.
               switch(args[0]) {
               case -100:
                  // For the camera, args[1] chooses the target: -1 the point args 2 and 3, 0 the
                  // hero, any other value actor args[1]; 120 and 160 are subtracted from the
                  // coordinates and args[4] is passed on.
                  if (args[1] == -1) {
                     GameCanvas.cameraFollow = false;
                     GameCanvas.setScrollTarget(args[2] - 120, args[3] - 160, args[4], false);
                  } else if (args[1] == 0) {
                     GameCanvas.cameraFollow = false;
                     GameCanvas.setScrollTarget(GameCanvas.player.hero.x - 120, GameCanvas.player.hero.y - 160, args[4], false);
                  } else {
                     GameCanvas.cameraFollow = false;
                     Actor2 target = Actor2.actors[args[1]];
                     GameCanvas.setScrollTarget(target.x - 120, target.y - 160, args[4], false);
                  }

                  GameCanvas.waitMode = 1;
                  break;
               case -1:
                  Actor2 hero = GameCanvas.player.hero;
                  if (args[1] == 1) {
                     GameCanvas.attackReady = true;
                     GameCanvas.setFollowTarget(hero, true, true);
                  }

                  // Bounds 0 to 3 receive args 2 to 5, and args[6] sets facing before the hero is
                  // added as a mover.
                  hero.bounds[0] = args[2];
                  hero.bounds[1] = args[3];
                  hero.bounds[2] = args[4];
                  hero.bounds[3] = args[5];
                  GameCanvas.player.setFacing(args[6]);
                  GameCanvas.addMover(hero);
                  GameCanvas.waitMode = 2;
                  break;
               default:
                  Actor2 actor = Actor2.actors[args[0]];
                  if (args[1] == 1) {
                     GameCanvas.setFollowTarget(actor, false, true);
                  }

                  // A value of -1 for either coordinate means the hero's current x or y.
                  if (args[2] == -1) {
                     actor.bounds[0] = GameCanvas.player.hero.x;
                  } else {
                     actor.bounds[0] = args[2];
                  }

                  if (args[3] == -1) {
                     actor.bounds[1] = GameCanvas.player.hero.y;
                  } else {
                     actor.bounds[1] = args[3];
                  }

                  actor.bounds[2] = args[4];
                  actor.bounds[3] = args[5];
                  GameCanvas.setFacingAnimation(actor, args[6]);
                  GameCanvas.addMover(actor);
                  GameCanvas.waitMode = 2;
                  actor.needsUpdate = true;
                  actor.hidden = false;
               }

               // args[5] is the pause switch in every branch, so a move whose fourth bound value
               // is 1 also pauses the engine.
               if (args[5] == 1) {
                  GameCanvas.canSkip = false;
                  pause();
               }
               break;
            case 39:
               pause();
               break;
            case 40:
               // Opcode 40 targets the hero when args[0] is -1, else actor args[0]; args[1] of 1
               // picks a computed frame, 3 hides and flags moving, 4 (actors only) places the
               // actor on the hero when args[4] is -1, and any other value plays frame args[2].
               if (args[0] == -1) {
                  if (args[1] == 1) {
                     // The frame is 2 plus four times the facing direction, e.g. direction 3 gives
                     // 14.
                     int frame = 2 + GameCanvas.player.getFacingDirection() * 4;
                     GameCanvas.player.moveHeroTo(Actor2.actors[GameCanvas.playerIndex], frame, true);
                  } else if (args[1] == 3) {
                     GameCanvas.player.hero.hidden = true;
                     GameCanvas.player.hero.moving = true;
                  } else {
                     GameCanvas.player.moveHeroTo(Actor2.actors[GameCanvas.playerIndex], args[2], true);
                  }

                  GameCanvas.player.hero.needsUpdate = false;
               } else {
                  Actor2 actor = Actor2.actors[args[0]];
                  if (args[1] == 1) {
                     // The frame is 12 plus the number of frames in the actor's sheet.
                     actor.setAnimation(12 + actor.sheet.frames.length, true);
                  } else if (args[1] == 3) {
                     actor.hidden = true;
                     actor.moving = true;
                  } else if (args[1] == 4) {
                     if (args[4] == -1) {
                        actor.x = GameCanvas.player.hero.x;
                        actor.y = GameCanvas.player.hero.y;
                        actor.moving = true;
                     }
                  } else {
                     actor.setAnimation(args[2], true);
                  }

                  actor.needsUpdate = false;
               }

               // args[3] of 1 records which actor to wait for and pauses the engine.
               if (args[3] == 1) {
                  if (args[0] == -1) {
                     GameCanvas.awaitedActor = GameCanvas.playerIndex;
                  } else {
                     GameCanvas.awaitedActor = args[0];
                  }

                  pause();
               }

               GameCanvas.canSkip = false;
               GameCanvas.waitMode = 4;
               break;
            case 41:
               GameCanvas.initText(false);
               GameCanvas.attackReady = false;
               pause();
               break;
            case 42:
               GameCanvas.playSong(args[0]);
               break;
            case 43:
               GameCanvas.extraValue = args[0];
               break;
            case 44:
               GameCanvas.player.paused = true;
               break;
            case 45:
               int questProgress;
               // Opcode 45 stores the quest status in variables[18], using 0 when the lookup is
               // negative.
               if ((questProgress = GameCanvas.player.getQuestStatus(args[0])) < 0) {
                  variables[18] = 0;
               } else {
                  variables[18] = (byte)questProgress;
               }
               break;
            case 46:
               GameCanvas.player.addOrUpdateQuest(args[0], (String)strings.elementAt(args[1]), (String)strings.elementAt(args[2]), args[3] == 1);
               break;
            case 47:
               GameCanvas.player.setQuestStatus(args[0], args[1]);
               break;
            case 48:
               GameCanvas.initText(true);
               GameCanvas.player.resetResources();
               GameCanvas.setScreen(9);
               GameCanvas.setPlayerAnimation();
               break;
            case 49:
               // Opcode 49 calls script args[0] like opcode 21 but without ending a quest; it is
               // not loaded here either.
               pushCall();
               GameCanvas.refreshDisplay();
               return;
            case 50:
               GameCanvas.nextScreen = args[0];
               GameCanvas.questIndex = args[0];
               // A value of -1 also ends the quest, switches screen and initialises text.
               if (args[0] == -1) {
                  GameCanvas.player.endQuest();
                  GameCanvas.setScreen(17);
                  GameCanvas.initText(true);
               }
               break;
            case 51:
               // Opcode 51 stores args[0] only when bonusCount is below it.
               if (GameCanvas.bonusCount < args[0]) {
                  GameCanvas.lastAction = args[0];
               }
               break;
            case 52:
               if (args[0] != -1) {
                  GameCanvas.player.markQuestAsComplete(args[0]);
               }
            }

            // Every command that did not return above moves on, including those that paused, so
            // resume continues with the next line.
            advance();
            return;
         }
      } catch (Exception e) {
         ;
      }
   }

   // ============================================================
   // advance — move to next script line; handle end-of-script
   // ============================================================
   private static void advance() {
      try {
         if (scripts[currentScript] == null) {
            return;
         }

         // Finishing a script returns to callers one by one: each popCall lands after the caller's
         // call line, and if that also ends the caller, the loop pops again.
         ++currentLine;

         while(currentLine == scripts[currentScript].length) {
            // With an empty stack the engine pauses and marks waiting, leaving currentLine at the
            // script's length.
            if (callDepth <= 0) {
               pause();
               setWaitFlag();
               return;
            }

            popCall();
         }
      } catch (Exception e) {
         ;
      }

   }

   // ============================================================
   // pushCall — push current position; jump to args[0]
   // ============================================================
   private static void pushCall() {
      try {
         // Saves the line of the call itself, which popCall later steps past; the callee id comes
         // from args[0], so args must hold the current command's operands.
         callStack[callDepth][0] = currentScript;
         callStack[callDepth][1] = currentLine;
         ++callDepth;
         currentScript = args[0];
         currentLine = 0;
      } catch (Exception e) {
         ;
      }

   }

   // ============================================================
   // popCall — return to saved position and advance
   // ============================================================
   private static void popCall() {
      try {
         // Restores the caller's script and line and moves one past the call.
         --callDepth;
         currentScript = callStack[callDepth][0];
         currentLine = callStack[callDepth][1];
         ++currentLine;
      } catch (Exception e) {
         ;
      }

   }

   // ============================================================
   // endScript — reset call stack; jump to end; pause + wait
   // ============================================================
   private static void endScript() {
      try {
         callDepth = 0;
         // Setting currentLine to the length makes run stop and executeCommand ignore the script
         // until setScript moves elsewhere; the call stack is dropped, so callers are not resumed.
         currentLine = (short)scripts[currentScript].length;
         pause();
         setWaitFlag();
      } catch (Exception e) {
         ;
      }

   }

   // ============================================================
   // recordScript — record a loaded script for later unloading
   // ============================================================
   private static void recordScript(int id) {
      // Ids are kept as decimal strings, and a script loaded twice is recorded twice; unloading an
      // entry that is already null does nothing.
      String entry = "" + id;
      pendingScripts.addElement(entry);
   }

   // ============================================================
   // unloadPending — unload all recorded scripts, clear strings
   // ============================================================
   public static void unloadPending() {
      // After the loop both the record and the string table are empty, so operands decoded later
      // start again at string index 0.
      for(int i = 0; i < pendingScripts.size(); ++i) {
         String entry = (String)pendingScripts.elementAt(i);
         int id = Integer.parseInt(entry);
         unloadScript(id);
      }

      pendingScripts.removeAllElements();
      strings.removeAllElements();
   }
}
