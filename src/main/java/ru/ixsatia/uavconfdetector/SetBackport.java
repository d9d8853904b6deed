/*
 * Static helpers: fixed-arity wrappers around Set.of, a close that picks the release call by
 * runtime type, a shutdown that waits for an executor to finish, and a generic rethrow. close
 * hands executors to shutdown and unknown types to unsupported. It passes any Throwable from
 * either path through rethrow, so checked exceptions escape a method that declares none.
 */
package ru.ixsatia.uavconfdetector;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class SetBackport {
   /**
    * Wrappers over Set.of for six, eight, nine and ten elements; like Set.of they reject null and
    * duplicate elements and return an immutable set.
    */
   public static <T> Set<T> of(T e1, T e2, T e3, T e4, T e5, T e6) {
      return Set.of(e1, e2, e3, e4, e5, e6);
   }

   public static <T> Set<T> of(T e1, T e2, T e3, T e4, T e5, T e6, T e7, T e8) {
      return Set.of(e1, e2, e3, e4, e5, e6, e7, e8);
   }

   public static <T> Set<T> of(T e1, T e2, T e3, T e4, T e5, T e6, T e7, T e8, T e9) {
      return Set.of(e1, e2, e3, e4, e5, e6, e7, e8, e9);
   }

   public static <T> Set<T> of(T e1, T e2, T e3, T e4, T e5, T e6, T e7, T e8, T e9, T e10) {
      return Set.of(e1, e2, e3, e4, e5, e6, e7, e8, e9, e10);
   }

   /**
    * Tests the runtime type in order, and AutoCloseable wins, so later branches only see objects
    * that are not AutoCloseable. Any other type ends in unsupported. Every Throwable, checked ones
    * included, is rethrown unwrapped.
    */
   public static void close(Object close) {
      try {
         if (close instanceof AutoCloseable) {
            ((AutoCloseable) close).close();
            return;
         }
         if (close instanceof ExecutorService) {
            shutdown((ExecutorService) close);
            return;
         }
         if (close instanceof TypedArray) {
            ((TypedArray) close).recycle();
            return;
         }
         if (close instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) close).release();
            return;
         }
         if (close instanceof MediaDrm) {
            ((MediaDrm) close).release();
            return;
         }
         unsupported(close);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void shutdown(ExecutorService es) {
      // The common pool is left alone, since it cannot be shut down.
      if (es != ForkJoinPool.commonPool()) {
         boolean terminated = es.isTerminated();
         if (!terminated) {
            es.shutdown();
            boolean interrupted = false;

            while (!terminated) {
               try {
                  // Waits in one-day slices; the loop ends only once the executor has terminated.
                  terminated = es.awaitTermination(1L, TimeUnit.DAYS);
               } catch (InterruptedException ie) {
                  // The first interrupt escalates to shutdownNow; later ones are ignored while
                  // waiting goes on.
                  if (!interrupted) {
                     es.shutdownNow();
                     interrupted = true;
                  }
               }
            }

            // Restores the interrupt status that the catch swallowed, so callers still see it.
            if (interrupted) {
               Thread.currentThread().interrupt();
            }

         }
      }
   }

   public static void unsupported(Object o) {
      // Throws for every argument, with no message.
      throw new IllegalArgumentException();
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      // E is inferred as RuntimeException at the call site and the erased cast checks nothing, so
      // the original Throwable is thrown as is and the method never returns.
      throw (E) thrown;
   }
}
