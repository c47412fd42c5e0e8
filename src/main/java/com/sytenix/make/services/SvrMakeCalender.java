/*
 * Keeps a work calendar of daily scheduled hours in t_make_calendar at three levels, and keeps
 * each dept's daily capacity in seconds in t_make_capacity in step with it. A company row has both
 * parent_dept_ and dept_code_ empty. A process row holds its code in parent_dept_ and leaves
 * dept_code_ empty, and a line row holds its process in parent_dept_ and its own code in
 * dept_code_. search first calls checkCompany, which inserts missing default company days and
 * capacity rows, then lays the requested level's rows over the company rows and appends a total
 * row. append, modify and delete write one calendar row, then recompute capacity through
 * updateCapacity, where a process or line entry wins over the company entry for the same date.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeCapacityEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
public class SvrMakeCalender implements IService {

	/**
	 * Returns the calendar rows between date_from_ and date_to_ for dept_type_ "1" (company), "2"
	 * (the process in dept_code_) or "3" (the line in dept_code_). Names are filled in, rows
	 * sharing a date are flagged in duplicate_, and a last "汇总" row dated date_to_ carries the
	 * total hours. Company rows start the data set and are written to the database first when
	 * missing, so this read can also insert rows.
	 */
	@DataValidates({ @DataValidate(value = "dept_type_", name = "查询类型"),
			@DataValidate(value = "date_from_", name = "开始时间"), @DataValidate(value = "date_to_", name = "截止时间") })
	public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
		String dept_type = headIn.getString("dept_type_");
		FastDate dateFrom = headIn.getFastDate("date_from_");
		FastDate dateTo = headIn.getFastDate("date_to_");

		// 自动检查开始日期起90天内是否需要补充排休记录
		DataSet dataSet = checkCompany(handle, dateFrom, dateTo);

		// 制程级：追加该制程的排休记录
		if ("2".equals(dept_type)) {
			String deptCode = headIn.getString("dept_code_");
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("制程代码不允许为空");
			}

			// Process rows hold the process code in parent_dept_ and no dept_code_, so the extra
			// condition keeps the process's line rows out.
			var query = new MysqlQuery(handle);
			query.add("select * from %s", "t_make_calendar");
			query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("parent_dept_", deptCode)
					.between("date_", dateFrom, dateTo).build();
			query.add("and (dept_code_ is null or dept_code_ ='')");
			query.openReadonly();

			dataSet.appendDataSet(query);
		}

		// 线别级：追加该线别的排休记录
		if ("3".equals(dept_type)) {
			String deptCode = headIn.getString("dept_code_");
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("线别代码不允许为空");
			}
			// A line code is its process code followed by four characters, e.g. "P010001" gives
			// parent "P01"; a code shorter than four characters makes substring throw.
			String parentCode = deptCode.substring(0, deptCode.length() - 4);

			if (!Utils.isEmpty(deptCode)) {
				var cdsTmp = new MysqlQuery(handle);
				cdsTmp.add("select * from %s", "t_make_calendar");
				cdsTmp.addWhere().eq("corp_no_", handle.getCorpNo()).eq("parent_dept_", parentCode)
						.eq("dept_code_", deptCode).between("date_", dateFrom, dateTo).build();
				cdsTmp.openReadonly();

				dataSet.appendDataSet(cdsTmp);
			}
		}

		// 按日期排序
		dataSet.setSort("date_");

		// Dept names are read through one batch cache of DeptEntity keyed by code.
		BatchCache<DeptEntity> cache = EntityQuery.findBatch(handle, DeptEntity.class);
		// 如果是公司级给所有行的名称填上（全公司）
		if ("1".equals(dept_type)) {
			dataSet.first();
			while (dataSet.fetch()) {
				dataSet.setValue("dept_name_", "全公司");
			}
		} else if ("2".equals(dept_type)) {
			// 如果是部门级根据dept_code获取名称，
			String deptCode = headIn.getString("dept_code_");
			dataSet.first();
			while (dataSet.fetch()) {
				String deptName = cache.getOrDefault(DeptEntity::getName_, deptCode);
				dataSet.setValue("dept_name_", deptName);
			}
		} else {
			// 如果是线别级根据dept_code获取

			String deptCode = headIn.getString("dept_code_");
			// This branch runs for any dept_type_ other than "1" and "2", and it needs dept_code_
			// to be present.
			String parentCode = deptCode.substring(0, deptCode.length() - 4);

			// The line's capacity rows for the range are keyed by date string so each calendar row
			// finds its own day's figures. checkCompany has already inserted missing capacity rows
			// for the depts getMakeDept returns.
			Map<String, MakeCapacityEntity> items = EntityMany
					.open(handle, MakeCapacityEntity.class,
							where -> where.eq("corp_no_", handle.getCorpNo()).eq("dept_code_", deptCode)
									.between("date_", dateFrom, dateTo))
					.map(item -> item.getDate_().getDate());

			dataSet.first();
			while (dataSet.fetch()) {
				String parentName = cache.getOrDefault(DeptEntity::getName_, parentCode);
				dataSet.setValue("parent_name_", parentName);

				String deptName = cache.getOrDefault(DeptEntity::getName_, deptCode);
				dataSet.setValue("dept_name_", deptName);

				// 线别要填充已排工时，剩余工时
				String date = dataSet.getFastDate("date_").getDate();
				MakeCapacityEntity item = items.get(date);
				// Capacity is stored in seconds, and dividing by 3600.0 gives hours, e.g. 28800
				// used seconds shows as 8 hours.
				dataSet.setValue("used_times_", Utils.roundTo(item.getUsed_times_() / 3600.0, -1));
				dataSet.setValue("left_times_", Utils.roundTo(item.getLeft_times_() / 3600.0, -1));
			}

		}

		// 找到重复的日期
		Map<String, Long> collect = dataSet.records().stream().filter(row -> Utils.isNotEmpty(row.getString("date_")))
				.map(row -> row.getFastDate("date_").getDate())
				.collect(Collectors.groupingBy(date -> date, Collectors.counting()));

		// 日期重复的记录标记 duplicate_
		dataSet.first();
		// Counts come from the grouping above: a company row and a process or line row on the same
		// day give a count of 2, so both rows are flagged.
		while (dataSet.fetch()) {
			String date = dataSet.getFastDate("date_").getDate();
			Long count = collect.get(date);

			if (count > 1) {
				dataSet.setValue("duplicate_", true);
			}
		}

		// 如果是公司级则在最下面添加一行作为汇总行
		if ("1".equals(dept_type)) {
			// Only company-level rows count toward the company total, e.g. 22 default days of 8
			// hours sum to 176.
			double companyTotal = dataSet.records().stream()
					.filter(row -> Utils.isEmpty(row.getString("parent_dept_")) && Utils.isEmpty(row.getString("dept_code_")))
					.mapToDouble(row -> row.getDouble("work_times_")).sum();
			// The total row is appended after sorting, has no dept codes and carries dateTo as its
			// date.
			dataSet.append().setValue("date_", dateTo).setValue("dept_name_", "汇总").setValue("work_times_", companyTotal);
		}

		// 如果是部门级则在最下面添加一行作为汇总行，已有部门级记录的日期不再计入公司级工时
		if ("2".equals(dept_type)) {
			// 存在部门级记录的日期
			List<String> parentDates = dataSet.records().stream()
					.filter(row -> !Utils.isEmpty(row.getString("parent_dept_")) && Utils.isEmpty(row.getString("dept_code_")))
					.map(row -> row.getFastDate("date_").getDate()).toList();
			
			double parentTimes = dataSet.records().stream()
					.filter(row -> !Utils.isEmpty(row.getString("parent_dept_")) && Utils.isEmpty(row.getString("dept_code_")))
					.mapToDouble(row -> row.getDouble("work_times_")).sum();
			
			// A day with its own process row counts that row's hours instead of the company's.
			// With company rows of 8, 8 and 8 and a process row of 4 on the second day,
			// parentTimes is 4 and parentTotal is 8 + 8 + 4 = 20.
			double parentTotal = dataSet.records().stream()
					.filter(row -> Utils.isEmpty(row.getString("parent_dept_")) && Utils.isEmpty(row.getString("dept_code_")))
					.filter(row -> !parentDates.contains(row.getDatetime("date_").getDate()))
					.mapToDouble(row -> row.getDouble("work_times_")).sum() + parentTimes;

			// 删除日期重复的公司级排休记录
			dataSet.first();
			// Company rows flagged duplicate_ are removed so each such day shows only the process
			// entry that overrides it; the process rows themselves stay.
			while (dataSet.fetch()) {
				boolean duplicate = dataSet.getBoolean("duplicate_");
				String parent_dept = dataSet.getString("parent_dept_");
				String dept_code = dataSet.getString("dept_code_");

				if (duplicate && Utils.isEmpty(parent_dept) && Utils.isEmpty(dept_code)) {
					dataSet.delete();
				}
			}
			// The total row is appended after the duplicate pass, so it never carries duplicate_.
			dataSet.append().setValue("date_", dateTo).setValue("dept_name_", "汇总").setValue("work_times_", parentTotal);
		}

		// 如果是线别级则删除日期重复的公司级和部门级记录，并添加汇总行
		if ("3".equals(dept_type)) {
			// 存在线别级记录的日期
			List<String> deptDates = dataSet.records().stream()
					.filter(row -> !row.getString("parent_dept_").equals(handle.getCorpNo()) && !Utils.isEmpty(row.getString("dept_code_")))
					.map(row -> row.getFastDate("date_").getDate()).toList();
			
			// Line rows are recognised by a filled dept_code_ and a parent_dept_ other than the
			// corp number.
			double deptTimes = dataSet.records().stream()
					.filter(row -> !row.getString("parent_dept_").equals(handle.getCorpNo()) && !Utils.isEmpty(row.getString("dept_code_")))
					.mapToDouble(row -> row.getDouble("work_times_")).sum();
			
			// The total follows the same rule as the process case, e.g. company rows of 8, 8 and 8
			// with a line row of 6 on one day give 8 + 8 + 6 = 22.
			double deptTotal = dataSet.records().stream()
					.filter(row -> Utils.isEmpty(row.getString("parent_dept_")) && Utils.isEmpty(row.getString("dept_code_")))
					.filter(row -> !deptDates.contains(row.getFastDate("date_").getDate()))
					.mapToDouble(row -> row.getDouble("work_times_")).sum() + deptTimes;

			// Company rows sharing a date with a line row are removed, leaving the line's entry
			// for that day.
			dataSet.first();
			while (dataSet.fetch()) {
				boolean duplicate = dataSet.getBoolean("duplicate_");
				String parent_dept = dataSet.getString("parent_dept_");
				String dept_code = dataSet.getString("dept_code_");

				if (duplicate && Utils.isEmpty(parent_dept) && Utils.isEmpty(dept_code)) {
					dataSet.delete();
				} else if (duplicate && !Utils.isEmpty(parent_dept) && Utils.isEmpty(dept_code)) {
					dataSet.delete();
				}
			}
			dataSet.append().setValue("date_", dateTo).setValue("dept_name_", "汇总").setValue("work_times_", deptTotal);
		}

		return dataSet.setOk();
	}

	/**
	 * Fills gaps from dateFrom through the later of dateTo and dateFrom plus 90 days, then returns
	 * only the company rows between dateFrom and dateTo. For example, a 10-day request checks 91
	 * days, while a request spanning 120 days checks its own 121 days.
	 */
	private DataSet checkCompany(IHandle handle, final FastDate dateFrom, final FastDate dateTo) {
		var dateTmp = dateTo;
		final var incr = dateFrom.inc(Datetime.DateType.Day, 90).toFastDate();
		if (incr.compareTo(dateTo) > 0) {
			dateTmp = incr;
		}
		final var dateFnl = dateTmp;
		var query = new MysqlQuery(handle);
		query.add("select * from %s", "t_make_calendar");
		query.add("where corp_no_='%s'", handle.getCorpNo());
		query.add("and date_ between '%s' and '%s'", dateFrom, dateFnl);
		query.add("and (parent_dept_ is null or parent_dept_ ='')");
		query.add("and (dept_code_ is null or dept_code_ ='')");
		// The query is opened for editing, not read-only, because missing days are appended and
		// posted through this same query.
		query.open();

		// 检查一下是否存在对应的排休日期
		var subtract = Math.abs(dateFrom.subtract(Datetime.DateType.Day, dateFnl)) + 1;
		for (int i = 0; i < subtract; i++) {
			var date = dateFrom.inc(Datetime.DateType.Day, i).getDate();
			// Each missing company day gets a default of 8 work hours, with cost rate and
			// coefficient 1; the empty dept fields mark it as company level.
			if (!query.locate("date_", date)) {
				query.append();
				query.setValue("corp_no_", handle.getCorpNo());
				query.setValue("parent_dept_", "");
				query.setValue("dept_code_", "");
				query.setValue("date_", date);
				query.setValue("work_times_", 8);
				query.setValue("cost_rate_", 1);
				query.setValue("coefficient_", 1);
				query.setValue("remark_", "");

				query.setValue("update_user_", handle.getUserCode());
				query.setValue("update_time_", new Datetime());
				query.setValue("create_user_", handle.getUserCode());
				query.setValue("create_time_", new Datetime());
				query.setValue("version_", 0);
				query.post();
			}
		}

		var depts = getMakeDept(handle);
		// 为各制程及线别补充缺少日期的产能记录
		depts.parallelStream().forEach(deptCode -> {
			var cdsTmp = new MysqlQuery(handle);
			cdsTmp.add("select * from %s", "t_make_capacity");
			cdsTmp.add("where corp_no_='%s'", handle.getCorpNo());
			cdsTmp.add("and dept_code_='%s'", deptCode);
			cdsTmp.add("and date_ between '%s' and '%s'", dateFrom, dateFnl);
			cdsTmp.open();

			var date = "";
			// 检查一下是否存在对应的任务时间
			for (int i = 0; i < subtract; i++) {
				date = dateFrom.inc(Datetime.DateType.Day, i).getDate();
				if (!cdsTmp.locate("date_", date)) {

					// The dept record is read again for each missing date and is expected to
					// exist.
					int personMachineryNum = EntityOne.open(handle, DeptEntity.class, deptCode).get()
							.getPersonMachineryNum_();
					if (personMachineryNum == 0) {
						// 人機比的預設單位
						personMachineryNum = 1;
					}

					cdsTmp.append();
					cdsTmp.setValue("corp_no_", handle.getCorpNo());
					cdsTmp.setValue("date_", date);
					cdsTmp.setValue("dept_code_", deptCode);
					// The person-machinery ratio multiplies capacity, with 0 treated as 1, so
					// ratio 3 stores 3 × 28800 = 86400 seconds as both work and left time.
					cdsTmp.setValue("work_times_", TimeUnit.HOURS.toSeconds(8) * personMachineryNum);
					cdsTmp.setValue("used_times_", 0);
					cdsTmp.setValue("left_times_", TimeUnit.HOURS.toSeconds(8) * personMachineryNum);
					
					cdsTmp.setValue("update_user_", handle.getUserCode());
					cdsTmp.setValue("update_time_", new Datetime());
					cdsTmp.setValue("create_user_", handle.getUserCode());
					cdsTmp.setValue("create_time_", new Datetime());
					cdsTmp.setValue("version_", 0);
					cdsTmp.post();
				}

			}

		});

		// 重新打开查询范围内的公司级排休记录
		query.clear();
		// The returned set spans only dateFrom to dateTo, not the wider fill range, and search
		// builds its result on it.
		query.add("select * from %s", "t_make_calendar");
		query.add("where corp_no_='%s'", handle.getCorpNo());
		query.add("and date_ between '%s' and '%s'", dateFrom, dateTo);
		query.add("and (parent_dept_ is null or parent_dept_ ='')");
		query.add("and (dept_code_ is null or dept_code_ ='')");
		query.openReadonly();
		return query;
	}

	/**
	 * 
	 * @param handle
	 * @return 返回输出所有制程以及线别的代码
	 */
	private Set<String> getMakeDept(IHandle handle) {
		// Collects the code of each dept flagged MakeDept_ plus the codes a right-side like on
		// each of those codes matches. The HashSet keeps a code found by both lookups only once.
		Set<String> depts = new HashSet<>();

		List<String> centers = EntityMany.open(handle, DeptEntity.class, where -> where.eq("MakeDept_", true)).stream()
				.map(DeptEntity::getCode_).toList();

		depts.addAll(centers);

		// One query runs per process code, so the cost grows with the number of process depts.
		centers.forEach(code -> {
			// 获取该单位下的所有线别
			List<String> lines = EntityMany
					.open(handle, DeptEntity.class, where -> where.like("Code_", code, SqlWhere.LinkOptionEnum.Right)).stream()
					.map(DeptEntity::getCode_).toList();

			depts.addAll(lines);
		});

		return depts;
	}

	@DataValidates({ @DataValidate(value = "dept_type_", name = "事历类型"), @DataValidate(value = "date_", name = "标记日期") })
	public DataSet append(IHandle handle, DataRow headIn) throws DataException {
		// setMaximum(0) opens an empty result that only serves to insert the new row with the
		// table's columns.
		var query = new MysqlQuery(handle);
		query.add("select * from %s", "t_make_calendar");
		query.setMaximum(0);
		query.open();

		String dept_type = headIn.getString("dept_type_");
		String deptCode = headIn.getString("dept_code_");
		String parentCode = "";
		// The input dept_code_ is turned into storage form. Type 1 clears both codes, type 2 moves
		// the process code into parent_dept_, and any other type keeps the line code and gets its
		// process by dropping the last four characters.
		if ("1".equals(dept_type)) {
			parentCode = "";
			deptCode = "";
		} else if ("2".equals(dept_type)) {
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("制程代码不允许为空");
			}
			parentCode = deptCode;
			deptCode = "";
		} else {
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("线别代码不允许为空");
			}
			parentCode = deptCode.substring(0, deptCode.length() - 4);
		}

		FastDate date = headIn.getFastDate("date_");
		double work_times = headIn.getDouble("work_times_");

		query.append();
		query.setValue("corp_no_", handle.getCorpNo());
		query.setValue("parent_dept_", parentCode);
		query.setValue("dept_code_", deptCode);
		query.setValue("date_", date);
		query.setValue("work_times_", work_times);
		query.setValue("cost_rate_", headIn.getDouble("cost_rate_"));
		query.setValue("coefficient_", headIn.getDouble("coefficient_"));
		query.setValue("remark_", headIn.getString("remark_"));

		query.setValue("update_user_", handle.getUserCode());
		query.setValue("update_time_", new Datetime());
		query.setValue("create_user_", handle.getUserCode());
		query.setValue("create_time_", new Datetime());
		query.setValue("version_", 0);
		query.post();

		// Capacity follows the row just written. A company entry updates every make dept for that
		// day except those with their own process or line entry, while a process entry updates
		// only the process's own capacity row, not its lines.
		if ("1".equals(dept_type)) {
			// 更新该日期下的所有制程以及线别的产能
			var depts = getMakeDept(handle);
			depts.parallelStream().forEach(dept -> {
				// 检查当前有没有部门级的记录，如果有就不进行更新
				var cdsTmp = new MysqlQuery(handle);
				cdsTmp.add("select * from %s", "t_make_calendar");
				// A process keeps its code in parent_dept_ with an empty dept_code_, a line in dept_code_.
				cdsTmp.addWhere().eq("corp_no_", handle.getCorpNo()).eq("date_", date).AND().eq("dept_code_", dept).OR()
						.eq("parent_dept_", dept).eq("dept_code_", "").build();
				cdsTmp.openReadonly();

				// No row means the dept has no entry of its own on that date, so the company hours
				// apply.
				if (cdsTmp.eof()) {
					updateCapacity(handle, dept, date, work_times, headIn.getDouble("coefficient_"));
				}

			});
		} else if ("2".equals(dept_type)) {
			updateCapacity(handle, parentCode, date, work_times, headIn.getDouble("coefficient_"));
		} else {
			updateCapacity(handle, deptCode, date, work_times, headIn.getDouble("coefficient_"));
		}

		// UID_ is read from the posted row and returned in the head so the caller can later
		// download, modify or delete it.
		String uid = query.getString("UID_");
		DataSet dataSet = new DataSet();
		dataSet.head().setValue("UID_", uid);
		return dataSet.setOk();
	}

	/**
	 * Sets the dept's capacity for one day to ceil(hours × 3600 × coefficient × ratio) seconds and
	 * keeps its used time, or inserts a row with nothing used. For example, 7.5 hours, coefficient
	 * 1.2 and ratio 2 give 27000 × 1.2 × 2 = 64800 seconds. The dept record is expected to exist.
	 */
	private void updateCapacity(IHandle handle, final String deptCode, final FastDate date, final double work_times,
			double coefficient) {
		int personMachineryNum = EntityOne.open(handle, DeptEntity.class, deptCode).get().getPersonMachineryNum_();
		if (personMachineryNum == 0) {
			// 人機比的預設單位
			personMachineryNum = 1;
		}

		// The value is copied into an effectively final local so the lambdas below can use it.
		int personNum = personMachineryNum;
		EntityOne.open(handle, MakeCapacityEntity.class, deptCode, date.getDate())
				.update(item -> {
					item.setWork_times_(Utils.ceil(work_times * 3600 * coefficient * personNum));
					// Left time is worked out after work time is set, so it is the new capacity
					// minus the time already used.
					item.setLeft_times_(item.getWork_times_() - item.getUsed_times_());
				}).orElseInsert(item -> {
					item.setCorp_no_(handle.getCorpNo());
					item.setDate_(date);
					item.setDept_code_(deptCode);
					
					item.setWork_times_(Utils.ceil(work_times * 3600 * coefficient * personNum));
					item.setUsed_times_(0);
					item.setLeft_times_(item.getWork_times_() - item.getUsed_times_());
				});


	}

	/**
	 * Returns the row with UID_ and adds dept_type_, parent_name_ and dept_name_, so the result
	 * matches the input shape that append and modify accept.
	 */
	@DataValidate(value = "UID_")
	public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
		String uid = headIn.getString("UID_");

		var query = new MysqlQuery(handle);
		query.add("select * from %s", "t_make_calendar");
		query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", uid).build();
		query.openReadonly();
		// UID_ should name a single row within the corp, and more than one is treated as a data
		// error.
		if (query.size() > 1) {
			throw new DataQueryException("数据异常，不应该出现多条记录");
		}

		BatchCache<DeptEntity> cache = EntityQuery.findBatch(handle, DeptEntity.class);
		String parent_dept = query.getString("parent_dept_");
		String dept_code = query.getString("dept_code_");

		String dept_type = "1";

		// The type comes from which code columns are filled. A process row gets its parent_dept_
		// copied into dept_code_, because append and modify take a process's code from dept_code_.
		// A row with only dept_code_ filled keeps the initial "1".
		if (Utils.isEmpty(parent_dept) && Utils.isEmpty(dept_code)) {
			// 公司级
			dept_type = "1";
		} else if (!Utils.isEmpty(parent_dept) && Utils.isEmpty(dept_code)) {
			// 部门级
			dept_type = "2";

			// 填充一下dept_code_
			query.setValue("dept_code_", parent_dept);
		} else if (!Utils.isEmpty(parent_dept) && !Utils.isEmpty(dept_code)) {
			// 线别级
			dept_type = "3";
		}

		String parentName = cache.getOrDefault(DeptEntity::getName_, parent_dept);
		query.setValue("parent_name_", parentName);

		// dept_code_ is read after that copy, so a process row shows the process's own name in
		// dept_name_.
		String deptCode = query.getString("dept_code_");
		String deptName = cache.getOrDefault(DeptEntity::getName_, deptCode);
		query.setValue("dept_name_", deptName);

		query.setValue("dept_type_", dept_type);

		return query.setOk();
	}

	/**
	 * Rewrites the row with UID_ from the input using the same code mapping as append. It raises
	 * version_ by one, then recomputes capacity for the new dept and date the same way append
	 * does.
	 */
	@DataValidates({ @DataValidate(value = "UID_"), @DataValidate(value = "dept_type_", name = "事历类型"),
			@DataValidate(value = "date_", name = "标记日期") })
	public DataSet modify(IHandle handle, DataRow headIn) throws DataException {

		String uid = headIn.getString("UID_");
		var query = new MysqlQuery(handle);
		query.add("select * from %s", "t_make_calendar");
		query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", uid).build();
		query.open();
		if (query.eof()) {
			throw new DataQueryException("记录不存在");
		}

		// 其他字段跟append差不多，不再赘述

		String dept_type = headIn.getString("dept_type_");
		String deptCode = headIn.getString("dept_code_");
		String parentCode = "";
		if ("1".equals(dept_type)) {
			// 公司级
			parentCode = "";
			deptCode = "";
		} else if ("2".equals(dept_type)) {
			// 部门级
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("部门代码不允许为空");
			}
			parentCode = deptCode;
			deptCode = "";
		} else {
			// 线别级
			if (Utils.isEmpty(deptCode)) {
				throw new DataValidateException("线别代码不允许为空");
			}
			parentCode = deptCode.substring(0, deptCode.length() - 4);
		}

		FastDate date = headIn.getFastDate("date_");
		double work_times = headIn.getDouble("work_times_");

		query.edit();
		query.setValue("parent_dept_", parentCode);
		query.setValue("dept_code_", deptCode);
		query.setValue("date_", date);
		query.setValue("work_times_", work_times);
		query.setValue("cost_rate_", headIn.getDouble("cost_rate_"));
		query.setValue("coefficient_", headIn.getDouble("coefficient_"));
		query.setValue("remark_", headIn.getString("remark_"));

		query.setValue("update_user_", handle.getUserCode());
		query.setValue("update_time_", new Datetime());
		// version_ is raised from the value just loaded.
		query.setValue("version_", query.getInt("version_") + 1);
		query.post();

		// 更新排休记录时要重新计算产能

		if ("1".equals(dept_type)) {
			// 更新该日期下的所有制程以及线别的产能
			var depts = getMakeDept(handle);
			// Depts with their own process or line entry on this date keep their capacity.
			depts.parallelStream().forEach(dept -> {
				// 检查当前有没有部门级的记录，如果有就不进行更新
				var cdsTmp = new MysqlQuery(handle);
				cdsTmp.add("select * from %s", "t_make_calendar");
				// A process keeps its code in parent_dept_ with an empty dept_code_, a line in dept_code_.
				cdsTmp.addWhere().eq("corp_no_", handle.getCorpNo()).eq("date_", date).AND().eq("dept_code_", dept).OR()
						.eq("parent_dept_", dept).eq("dept_code_", "").build();
				cdsTmp.openReadonly();

				if (cdsTmp.eof()) {
					updateCapacity(handle, dept, date, work_times, headIn.getDouble("coefficient_"));
				}

			});
		} else if ("2".equals(dept_type)) {
			updateCapacity(handle, parentCode, date, work_times, headIn.getDouble("coefficient_"));
		} else {
			updateCapacity(handle, deptCode, date, work_times, headIn.getDouble("coefficient_"));
		}

		return query.setOk();
	}

	/**
	 * Deletes the row with UID_. When that row was a process or line entry, the dept's capacity
	 * for the day is reset from the company entry of the same date.
	 */
	@DataValidate(value = "UID_")
	public DataSet delete(IHandle handle, DataRow headIn) throws DataException {
		String uid = headIn.getString("UID_");

		var query = new MysqlQuery(handle);
		query.add("select * from %s", "t_make_calendar");
		query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", uid).build();
		query.open();
		if (query.eof()) {
			throw new DataQueryException("记录不存在");
		}

		// The codes and date are saved before the delete because the row is gone afterwards.
		// Deleting a company row leads to no capacity recomputation.
		String parent_dept = query.getString("parent_dept_");
		String dept_code = query.getString("dept_code_");
		FastDate date = query.getFastDate("date_");
		query.delete();

		// 删除制程或线别级记录后，产能按公司级排休重新计算
		if (!Utils.isEmpty(parent_dept)) {
			var cdsTmp = new MysqlQuery(handle);
			cdsTmp.add("select * from %s", "t_make_calendar");
			cdsTmp.addWhere().eq("corp_no_", handle.getCorpNo()).eq("date_", date).build();
			cdsTmp.add("and (parent_dept_ is null or parent_dept_ ='')");
			cdsTmp.add("and (dept_code_ is null or dept_code_ ='')");
			cdsTmp.openReadonly();
			if (!cdsTmp.eof()) {
				// A process row (empty dept_code_) resets the process's capacity, and a line row
				// resets the line's. With no company entry for that date, capacity stays as it
				// was. A company entry of 8 hours with coefficient 1 and ratio 1 restores 28800
				// seconds.
				updateCapacity(handle, Utils.isEmpty(dept_code) ? parent_dept : dept_code, date,
						cdsTmp.getDouble("work_times_"), cdsTmp.getDouble("coefficient_"));
			}
		}
		return query.setOk();
	}

}
