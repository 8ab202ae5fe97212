package com.zaltavo.jx;

import java.util.Stack;

/**
 * Abstract class to manage the pooling of arbitrary resources.
 * Abstract methods need to be defined below for creating/destroying resources.
 */

public abstract class ResourcePool
{
  //Minimum size for the pool. The pool could grow or shrink around this value.
  int minSize = 0;

  //Number of resources in the pool (idle).
  int resourceCount = 0;

  //Maximum size to which the pool could grow.
  int maxSize = 0;

  //Stack to hold idle resources
  Stack idleResources = new Stack();

  //Number of threads waiting for a resource
  int waitCount = 0;

  /**
   * Constructor sets the minimum size; the pool may grow to 2*minSize.
   */
  public ResourcePool(int minSz)
  {
    if(minSz <= 0) minSz=1;
    this.minSize = minSz;
    // resourceCount counts idle resources and starts at minSz before any exist, which
    // createResources relies on. For example, minSz 5 gives maxSize 10, and 0 or a negative value
    // becomes 1 and 2.
    this.resourceCount = minSz;
    this.maxSize = minSz * 2;
  }

  protected void createResources() throws Exception
  {
    // This leaves resourceCount unchanged, so call it once, on an empty stack, right after
    // construction.
    for(int i=0; i < resourceCount; i++)
    {
      idleResources.push(createResource());
    }
  }

  /**
   * Accessor for number of resources in the pool.
   */
  public int getResourceCount()
  {
    return resourceCount;
  }
  
  /**
   * Get an idle resource from the pool.
   * This method calls addResource which adds one resource if the
   * stack is empty.
   */
  public synchronized Object getPoolResource() throws Exception
  {
    if(idleResources.isEmpty())
    {
      // Grows by one with no limit, because maxSize caps only idle resources. If createResource
      // throws, nothing is taken.
      addResource();
    }

    resourceCount--;
    return idleResources.pop();
  }

  /**
   * Release a resource back to the pool.
   * Release additional resources down back to minSize if the number of idle
   * resources exceeds maxSize.
   */
  public synchronized void releasePoolResource(Object pr)
  {
    if(pr == null)
      return;

    // The same object released twice is pushed twice.
    idleResources.push(pr);
    resourceCount++;
    if(idleResources.size() > maxSize)
    {
      // Trims down to minSize, not maxSize. With min 5 and max 10, the 11th idle resource closes 6
      // and leaves 5.
      while(idleResources.size() > minSize)
      {
        closeResource(idleResources.pop(), false);
        resourceCount--;
      }
    }
  }

  /**
   * Add a resource to the pool by calling the abstract method createResource.
   */
  public synchronized void addResource() throws Exception
  {
    idleResources.push(createResource());
    resourceCount++;
  }

  /**
   * Number of threads waiting for a resource.
   */
  public int getWaitCount()
  {
    return waitCount;
  }

  /**
   * To reset the wait count.
   */
  public void resetWaitCount()
  {
    waitCount = 0;
  }

  /**
   * Close all resources and release them.
   */
  public synchronized void closeAll()
  {
    closeAll(false);
  }
  /**
   * Close all resources and release them.
   */
  public synchronized void closeAll(boolean suppressExceptions)
  {
    // Only idle resources are closed. Resources held by callers can still be released back later.
    while(!idleResources.isEmpty())
    {
      closeResource(idleResources.pop(), suppressExceptions);
      resourceCount--;
    }
  }
  protected abstract Object createResource() throws Exception;
  protected abstract void closeResource(Object res, boolean suppressExceptions);
}
