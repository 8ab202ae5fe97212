package com.zaltavo.jdxtools;

import com.zaltavo.jdx.JDXUtil;

import java.io.BufferedReader;

//-----------------------------------------------------------------------------
/**
 *  A FileRelatedDialog on the console: the question and the file name are
 *  printed, and the answer is read as a line from the given reader. Only "Y"
 *  (either case) means yes; any other answer, or the end of the input, means no.
 */
public class FRDialog implements FileRelatedDialog{
  String question;
  BufferedReader answers;

  //-----------------------------------------------------------------------------
  /**
   *  The question is printed with the file name after it, for example
   *  "WARNING !! Do you want to overwrite file " gives
   *  "WARNING !! Do you want to overwrite file app.jdx.revjdx ? <Y/N> ".
   */
  public FRDialog(String question, BufferedReader answers){
    this.question = question;
    this.answers = answers;
  }
  //-----------------------------------------------------------------------------
  public boolean confirmOverwrite(String fileName) throws Exception {
    String answer = JDXUtil.getResponse(answers, question + fileName + " ? <Y/N> ");
    return (answer != null) && answer.trim().equalsIgnoreCase("Y");
  }
}
