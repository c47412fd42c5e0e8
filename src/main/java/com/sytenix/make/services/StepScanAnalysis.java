/*
 * Checks whether a scan list of work step numbers is complete below a required step. The
 * constructor keeps the numeric suffix after the first dot of each entry when it is below require,
 * sorted. max, min and size describe that list, and first lists the missing numbers from 1 to
 * require-1 as wkNo.n strings. regular combines these checks.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//用于工序扫描进行分析工序
public class StepScanAnalysis {

   private List<Integer> numbers = new ArrayList<Integer>();
   private final String wkNo;
   private final int require;

   public StepScanAnalysis(List<String> list, String wkNo, int require) {
      this.wkNo=wkNo;
      this.require=require;

      // Entries without a dot are skipped, a non-integer suffix makes Integer.parseInt throw
      // NumberFormatException, and duplicates are kept: with require 5, WK01.2, WK01.7 and WK01.2
      // leave [2, 2].
      for (String item : list) {
         String[] parts = item.split("\\.");
         if (parts.length > 1) {
            int it = Integer.parseInt(parts[1]);

            if (it < this.require) {
               this.numbers.add(it);
            }
         }
      }
      Collections.sort(this.numbers);

   }

   public int max() {
     if (numbers.isEmpty()) return 0;
      return Collections.max(this.numbers);
   }

   public int min() {
      if (numbers.isEmpty()) return 0;
      return Collections.min(this.numbers);
   }

   public int size() {
      return this.numbers.size();
   }

   /**
    * 找到第一个缺失的工序
    */
   public List<String> first() {
      List<Integer> range = new ArrayList<>();

      for (int i = 1; i < this.require; i++) {
         range.add(i);
      }
      List<Integer> miss = new ArrayList<>(range);
      miss.removeAll(numbers);

      var list = miss.stream().map(it -> String.join(".", this.wkNo, String.valueOf(it))).toList();
      // When nothing is missing the empty list is returned before Utils.divideList is reached;
      // otherwise only its first group is returned.
      if (list.isEmpty()) return list;

      List<List<String>> values = Utils.divideList(list, 1);
      return values.get(0);
   }

   /**
    * 要求角标之前的工序是否完整且连续
    */
   public boolean regular() {
      if ((min() != 0) && (min() != 1)) return false;

      // Duplicates can make the count match while a step is absent: require 3 with steps 1 and 1
      // passes here, but first reports wkNo.2.
      if ((require - 1) != size()) return false;

      List<String> miss = this.first();
      if (miss.size() > 0) {
         return false;
      }
      return true;
   }

   public static void main(String[] args) {
      List<String> sequenceNumbers = new ArrayList<>();
      Collections.addAll(sequenceNumbers, "WK241203003.1", "WK241203003.2", "WK241203003.3", "WK241203003.4", "WK241203003.7", "WK241203003.8", "WK241203003.9");
      StepScanAnalysis obj = new StepScanAnalysis(sequenceNumbers, "WK241203003", 5);
      System.out.println("排序后的工序: " + obj.numbers);
      System.out.println("要求角标: " + obj.require);
      System.out.println("最小工序: " + obj.min());
      System.out.println("最大工序: " + obj.max());
      System.out.println("工序数量: " + obj.size());
      List<String> miss = obj.first();
      if (miss.isEmpty()) {
         System.out.println("工序是连续的");
      } else {
         System.out.println("工序不是连续的，缺失的数字: " + miss);
      }

      System.out.println(obj.regular());

   }

}
