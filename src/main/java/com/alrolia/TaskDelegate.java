/*
 * Single-method callback that receives a String result when a task completes.
 */
package com.alrolia;

public abstract interface TaskDelegate
{
  public abstract void taskCompletionResult(String result);
}
