package com.milerel.kclientlibv50;

/**
 * Holds the script-processing state; evaluateCondition reads and updates the finished flag that
 * the IF, IA, IO, EL and /IF instructions share.
 */
public class PrinterDriver {

    String encoding;
    /**
     * Right-hand operands of the form [MMn], [<MMn>], [<RVAR(n)>] or [<RVARn>] read entry n of
     * this array, and only indexes from 0 to 99 are looked up.
     */
    String[] lineBuffer2;
    String basePath;
    String decimalSeparator;
    String tipValue;
    
    // Globals for script processing
    
    boolean finished; // Result of the current IF...EL.../IF condition
  
    double pageWidth;
    boolean bold;
    
    
    // ****************************************************************************
    // * Evaluate a conditional instruction (IF, IA, IO, EL, /IF)
    // * instr     : The instruction to execute
    // * operands  : Array of parameters for the instruction
    // * commandId : Gives some info about the instruction operands
    // ****************************************************************************
    boolean evaluateCondition(Instruction instr, String[] operands, CommandParams commandId) {
        
        String left1;
        String right1;
        String left2;
        String right2;
        boolean aux1, aux2;
        String operand;
        
        // Returns false only when the operand count does not match the instruction, and finished
        // is then left as it was. Names are matched ignoring case.
        if (instr.name.equalsIgnoreCase("IF")) {
            
            // IF takes exactly four operands: [0] and [1] go to formatField for the left side, [2]
            // is the operator letter and [3] is the right-hand value.
            if (0x04 != commandId.paramCount) {

                logError(19, CDadosCarregados.getMessage(5, "IF", -1, ""));         /* "Bad command lenght for instruction<0>[1]" */
                return false;
                
            }

            // The left side is always a formatted field value; only the right side may be a
            // literal or a buffer reference.
            left1 = formatField(operands[0], operands[1], "N", "-1");          // Pre-format
            
            // A quoted literal loses its first and last character, so '12' becomes 12. Only the
            // leading quote is checked before both ends are cut.
            right1 = operands[3];
            // Strip the surrounding quotes
            if (right1.startsWith("'")) right1 = CUtil.Right(CUtil.Left(right1, right1.length()-1), CUtil.Left(right1, right1.length()-1).length() - 1);
            
            // [MMn] reads lineBuffer2[n]: "[MM5]" drops its last character to give "[MM5", then
            // its first three to give "5". An index outside 0..99 yields an empty string instead
            // of an array lookup.
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {

                right1 = CUtil.Left(right1, right1.length()-1);
                right1 = CUtil.Right(right1, right1.length()-3);

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // [<MMn>] is handled the same way with two closing characters and four leading ones,
            // so "[<MM5>]" gives "5". These tests are not chained with else, so a value fetched by
            // an earlier test that itself starts with "[<MM" or "[<RVAR" is resolved again.
            if (CUtil.Left(right1, 4).equalsIgnoreCase("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // The bracketed form trims three trailing and seven leading characters, the plain form
            // two and six, so both "[<RVAR(5)>]" and "[<RVAR5>]" give index 5.
            if (CUtil.Left(right1, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equalsIgnoreCase("[<RVAR(" )) {

                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);
                    
                } else {

                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            
            // Letters A to F compare both sides as numbers (>, <, ==, >=, <=, !=), while G and H
            // compare the text exactly. Any other letter leaves finished as it was and still
            // returns true.
            operand = operands[2];
            if (operand.equalsIgnoreCase("A")) finished = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("B")) finished = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("C")) finished = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("D")) finished = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("E")) finished = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("F")) finished = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("G")) finished = left1.equals(right1);
            else if (operand.equalsIgnoreCase("H")) finished = !left1.equals(right1);

            return true;
            
        // IA

        } else if (instr.name.equalsIgnoreCase("IA")) {
         
        	// IA takes eight operands: [0] to [3] describe the first condition as for IF, and [4]
        	// to [7] describe the second.
        	if (0x08 != commandId.paramCount) {
                
                /* Error 20: Bad command lenght for instruction<0>[1] */
                logError(20, CDadosCarregados.getMessage(5, "IA", -1, ""));
                return false;
                
            }
            
            left1 = formatField(operands[0], operands[1], "N", "-1"); // "Pre-format"
            right1 = operands[3];
            if (right1.startsWith("'"))
                right1 = CUtil.Right(CUtil.Left(right1, right1.length() - 1), CUtil.Left(right1, right1.length() - 1).length() - 1);
            
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 1);
                right1 = CUtil.Right(right1, right1.length() - 3);
                
                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            // Unlike the [MM test, this prefix and the [<RVAR prefixes below are matched
            // case-sensitively for the first IA condition, while the second condition matches them
            // ignoring case.
            if (CUtil.Left(right1, 4).equals("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);
                
                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right1, 6).equals("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equals("[<RVAR(" )) {
                    
                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);
                    
                } else {
                    
                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // First condition
            if (operands[2].equalsIgnoreCase("A")) {
                
                aux1 = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("B")) {
                
                aux1 = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("C")) {
                
                aux1 = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("D")) {
                
                aux1 = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("E")) {
                
                aux1 = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("F")) {
                
                aux1 = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("G")) {
                
                aux1 = left1.equals(right1);
                
            } else if (operands[2].equalsIgnoreCase("H")) {
                
                aux1 = !left1.equals(right1);
                
            } else
                aux1 = true;
            
            // The second condition is resolved the same way as the first, from operands [4] to
            // [7].
            left2 = formatField(operands[4], operands[5], "N", "-1"); // "Pre-format"
            
            right2 = operands[7];
            if (right2.startsWith("'"))
                right2 = CUtil.Right(CUtil.Left(right2, right2.length() - 1), CUtil.Left(right2, right2.length() - 1).length() - 1);
            
            if (CUtil.Left(right2, 3).equalsIgnoreCase("[MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 1);
                right2 = CUtil.Right(right2, right2.length() - 3);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
            }
            if (CUtil.Left(right2, 4).equalsIgnoreCase("[<MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 2);
                right2 = CUtil.Right(right2, right2.length() - 4);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right2, 7).equalsIgnoreCase("[<RVAR(" )) {
                    
                    right2 = CUtil.Left(right2, right2.length() - 3);
                    right2 = CUtil.Right(right2, right2.length() - 7);
                    
                } else {
                    
                    right2 = CUtil.Left(right2, right2.length() - 2);
                    right2 = CUtil.Right(right2, right2.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right2);
                
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
                
            }
            
            // Second condition
            if (operands[6].equalsIgnoreCase("A")) {
                
                aux2 = CUtil.StringToDouble(left2) > CUtil.StringToDouble(right2);

            } else if (operands[6].equalsIgnoreCase("B")) {
                
                aux2 = CUtil.StringToDouble(left2) < CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("C")) {
                
                aux2 = CUtil.StringToDouble(left2) == CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("D")) {
                
                aux2 = CUtil.StringToDouble(left2) >= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("E")) {
                
                aux2 = CUtil.StringToDouble(left2) <= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("F")) {
                
                aux2 = CUtil.StringToDouble(left2) != CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("G")) {
                
                aux2 = left2.equals(right2);
                
            } else if (operands[6].equalsIgnoreCase("H")) {
                
                aux2 = !left2.equals(right2);
                
            }
            else
                aux2 = true;
            
            // Both conditions are always resolved and evaluated before they are joined. An
            // unrecognised operator letter counts as true, so with one bad letter IA reduces to
            // the other condition.
            finished = aux1 && aux2;
            
            return true;
            
        // IO

        } else if (instr.name.equalsIgnoreCase("IO")) {
        	
        	// IO takes the same eight operands as IA.
        	if (0x08 != commandId.paramCount) {
                /* Error 21: Bad command lenght for instruction<0>[1] */
                logError(21, CDadosCarregados.getMessage(5, "IO", -1, ""));
                return false;
            }
            
            left1 = formatField(operands[0], operands[1], "N", "-1"); // "Pre-format"
            right1 = operands[3];
            if (right1.startsWith("'")) right1 = CUtil.Right(CUtil.Left(right1, right1.length() - 1), CUtil.Left(right1, right1.length() - 1).length() - 1);
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 1);
                right1 = CUtil.Right(right1, right1.length() - 3);

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            // As in IA, the [<MM and [<RVAR prefixes of the first right-hand value are matched
            // case-sensitively here.
            if (CUtil.Left(right1, 4).equals("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right1, 6).equals("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equals("[<RVAR(" )) {
                    
                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);

                } else {
                    
                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            
            if (operands[2].equalsIgnoreCase("A")) {
                
                aux1 = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);

            } else if (operands[2].equalsIgnoreCase("B")) {
                
                aux1 = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("C")) {
                
                aux1 = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("D")) {
                
                aux1 = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("E")) {
                
                aux1 = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("F")) {
                
                aux1 = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("G")) {
                
                aux1 = left1.equals(right1);
                
            } else if (operands[2].equalsIgnoreCase("H")) {
                
                aux1 = !left1.equals(right1);
                
            } else
                aux1 = true;
            
            left2 = formatField(operands[4], operands[5], "N", "-1"); // "Pre-format"
            right2 = operands[7];
            if (right2.startsWith("'")) right2 = CUtil.Right(CUtil.Left(right2, right2.length() - 1), CUtil.Left(right2, right2.length() - 1).length() - 1);
            if (CUtil.Left(right2, 3).equalsIgnoreCase("[MM")) {
                right2 = CUtil.Left(right2, right2.length() - 1);
                right2 = CUtil.Right(right2, right2.length() - 3);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 4).equalsIgnoreCase("[<MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 2);
                right2 = CUtil.Right(right2, right2.length() - 4);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right2, 7).equalsIgnoreCase("[<RVAR(" )) {
                    
                    right2 = CUtil.Left(right2, right2.length() - 3);
                    right2 = CUtil.Right(right2, right2.length() - 7);
                    
                } else {
                    
                    right2 = CUtil.Left(right2, right2.length() - 2);
                    right2 = CUtil.Right(right2, right2.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            
            if (operands[6].equalsIgnoreCase("A")) {
                
                aux2 = CUtil.StringToDouble(left2) > CUtil.StringToDouble(right2);

            } else if (operands[6].equalsIgnoreCase("B")) {
                
                aux2 = CUtil.StringToDouble(left2) < CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("C")) {
                
                aux2 = CUtil.StringToDouble(left2) == CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("D")) {
                
                aux2 = CUtil.StringToDouble(left2) >= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("E")) {
                
                aux2 = CUtil.StringToDouble(left2) <= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("F")) {
                
                aux2 = CUtil.StringToDouble(left2) != CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("G")) {
                
                aux2 = left2.equals(right2);
                
            } else if (operands[6].equalsIgnoreCase("H")) {
                
                aux2 = !left2.equals(right2);
                
            } else
                aux2 = true;

            // IO joins the two conditions with OR, so an unrecognised operator letter in either
            // one makes finished true.
            finished = (aux1 || aux2);
            
            return true;
            
        } else if (instr.name.equalsIgnoreCase("EL")) {
            
        	// EL and /IF take no operands.
        	if (0x00 != commandId.paramCount) {
                /* Error 1005: Bad command lenght for instruction<0>[1] */
                logError(1005, CDadosCarregados.getMessage(5, "EL", -1, ""));
                return false;
            }
            // EL inverts the single stored result, so the branch after it runs exactly when the
            // branch before it did not.
            finished = !finished;
            
            return true;
            
        } else if (instr.name.equalsIgnoreCase("/IF")) {
            
        	if (0x00 != commandId.paramCount) {
                /* Error 22: Bad command lenght for instruction<0>[1] */
                logError(22, CDadosCarregados.getMessage(5, "/IF", -1, ""));
                return false;
            }
            // /IF closes the block by resetting finished to true, whatever the earlier result was.
            finished = true;
            
            return true;
            
        }
        
        // An instruction name not handled here is accepted without changing finished.
        return true;
    
    } // evaluateCondition

} // Printer driver
