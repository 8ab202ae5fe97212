package com.zaltavo.jdxtools;

//-----------------------------------------------------------------------------
/**
 *  Questions the JDX tools ask the user about files, such as whether an existing
 *  file may be written over.
 */
public interface FileRelatedDialog{
  //-----------------------------------------------------------------------------
  /**
   *  Returns true if the existing file fileName may be written over, false to
   *  leave it as it is.
   */
  public boolean confirmOverwrite(String fileName) throws Exception;
}
