-- Schema of the program, applied at every start by com.sytenix.Main (statements end with ";" at a line end).
-- The database must treat table names case-insensitively (lower_case_table_names=1).
-- Tables of the entities (the project's and those of the other ERP modules in stubs/): column = field name.

-- Some given SQL counts characters with len().
create function if not exists len(s text) returns int deterministic return char_length(s);

-- BomL1Entity
create table if not exists `BOML1` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `ProcCode_` varchar(255) default '',
  `BomType_` varchar(255) default '',
  `AtCost_` bit(1) default b'0',
  `AssNum_` decimal(18,4) default 0,
  `BaseNum_` decimal(18,4) default 0,
  `LoseRate_` decimal(18,4) default 0,
  `FixedLoss_` decimal(18,4) default 0,
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- BomProcessEntity
create table if not exists `BOMProcess` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `DeptCode_` varchar(255) default '',
  `LeadDay_` int default 0,
  `MakeUP_` decimal(18,4) default 0,
  `ProcUP_` decimal(18,4) default 0,
  `Disable_` bit(1) default b'0',
  `It_` int default 0,
  `Remark_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- CsmAccessEntity
create table if not exists `csm_access` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) default '',
  `csm_corp_no_` varchar(10) default '',
  `wh_code_` varchar(30) default '',
  `status_` int default 0,
  `sales_code_` varchar(30) default '',
  `create_user_` varchar(30) default '',
  `create_time_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- CurrencyHeadEntity
create table if not exists `CurrencyHead` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `NewRate_` decimal(18,4) default 0,
  `Point_` int default 0,
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- CusInfoEntity
create table if not exists `cusinfo` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `ShortName_` varchar(255) default '',
  `ObjType_` varchar(255) default '',
  `CusType_` varchar(255) default '',
  `SalesCode_` varchar(255) default '',
  `Disable_` bit(1) default b'0',
  `VineCorp_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- DeptEntity
create table if not exists `dept` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(30) default '',
  `Name_` varchar(50) default '',
  `ProcCode_` varchar(30) default '',
  `MakeDept_` bit(1) default b'0',
  `Depute_` bit(1) default b'0',
  `PersonMachineryNum_` int default 0,
  `Remark_` varchar(200) default '',
  `Disable_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- Deptstock
create table if not exists `deptstock` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` int default 0,
  `PartCode_` varchar(18) default '',
  `DeptCode_` varchar(28) default '',
  `Init_` decimal(18,4) default 0,
  `InNum_` decimal(18,4) default 0,
  `OutNum_` decimal(18,4) default 0,
  `Stock_` decimal(18,4) default 0,
  `SrcapNum_` decimal(18,4) default 0,
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo__2` (`CorpNo_`,`YM_`,`DeptCode_`,`PartCode_`),
  key `CorpNo_` (`CorpNo_`,`YM_`,`PartCode_`)
) default charset=utf8mb4;

-- ImportFileEntity
create table if not exists `import_file` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) default '',
  `user_code_` varchar(30) default '',
  `form_code_` varchar(80) default '',
  `func_code_` varchar(80) default '',
  `file_name_` varchar(200) default '',
  `total_` int default 0,
  `success_` int default 0,
  `fail_` int default 0,
  `create_time_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- MakeSerialInfoEntity
create table if not exists `make_sn_info` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(30) default '',
  `make_sn_` varchar(30) default '',
  `it_` int default 0,
  `step_code_` varchar(10) default '',
  `num_` decimal(18,4) default 0,
  `remark_` varchar(100) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_sn` (`corp_no_`,`make_sn_`),
  key `uk_corp_wk` (`corp_no_`,`wk_no_`)
) default charset=utf8mb4;

-- MakeSerialLogsEntity
create table if not exists `make_sn_logs` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(20) default '',
  `make_sn_` varchar(30) default '',
  `event_` varchar(100) default '',
  `qrcode_` varchar(100) default '',
  `content_` varchar(500) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  primary key (`UID_`),
  key `ix_corp_sn` (`corp_no_`,`make_sn_`)
) default charset=utf8mb4;

-- Makelistb
create table if not exists `MakeListB` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `PartCode_` varchar(255) default '',
  `TBDate_` date default null,
  `OrdNum_` decimal(18,4) default 0,
  `NeedNum_` decimal(18,4) default 0,
  `TNeedNum_` decimal(18,4) default 0,
  `TakeNum_` decimal(18,4) default 0,
  `ReqNum_` decimal(18,4) default 0,
  `TransNum_` decimal(18,4) default 0,
  `AvaiNum_` decimal(18,4) default 0,
  `CurStock_` decimal(18,4) default 0,
  `DullAdd_` decimal(18,4) default 0,
  `DullDel_` decimal(18,4) default 0,
  `PurStatus_` int default 0,
  `Finish_` int default 0,
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(255) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- OrdBodyEntity
create table if not exists `OrdB` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `Rate1_` decimal(18,4) default 0,
  `Num_` decimal(18,4) default 0,
  `MakeNum_` decimal(18,4) default 0,
  `InNum_` decimal(18,4) default 0,
  `OutNum_` decimal(18,4) default 0,
  `CusPurNo_` varchar(255) default '',
  `CusPurIt_` int default 0,
  `ToMK_` int default 0,
  `MKFinish_` int default 0,
  `ErrorCode_` int default 0,
  `FinishDate_` date default null,
  `FinishRemark_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  `Status_` bit(1) default b'0',
  `OutDate_` date default null,
  `Remark_` varchar(255) default '',
  `Finish_` int default 0,
  `MKNos_` varchar(255) default '',
  `ODToMKNum_` decimal(18,4) default 0,
  `PlanNum_` decimal(18,4) default 0,
  `BackNum_` decimal(18,4) default 0,
  `SpareNum_` decimal(18,4) default 0,
  `Discount_` decimal(18,4) default 0,
  `GoodUP_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `IsFree_` bit(1) default b'0',
  `UPControl_` int default 0,
  `PrintTimes_` int default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- OrdHeadEntity
create table if not exists `OrdH` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` date default null,
  `CusCode_` varchar(255) default '',
  `DeptCode_` varchar(255) default '',
  `LineCode_` varchar(255) default '',
  `SalesCode_` varchar(255) default '',
  `ManageNo_` varchar(255) default '',
  `WHCode_` varchar(255) default '',
  `MakeTB_` varchar(255) default '',
  `MakeDate_` datetime default null,
  `OutDate_` datetime default null,
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `ToWK_` int default 0,
  `OweStatus_` int default 0,
  `Remark_` varchar(255) default '',
  `ToMK_` int default 0,
  `ID_` varchar(40) default '',
  `RecCode_` varchar(30) default '',
  `PayType_` int default 0,
  `Currency_` varchar(10) default '',
  `ExRate_` decimal(18,4) default 0,
  `Tax_` decimal(18,4) default 0,
  `MakeToMK_` bit(1) default b'0',
  `ToDA_` int default 0,
  `Process_` int default 0,
  `PrintTimes_` int default 0,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `CusOrdNo_` varchar(60) default '',
  `FastMail_` varchar(60) default '',
  `FreightWay_` varchar(30) default '',
  `AutoMRP_` bit(1) default b'0',
  `AutoMRPStatus_` int default 0,
  `PurDate_` date default null,
  `MakeNo_` varchar(255) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- OurInfoEntity
create table if not exists `ourinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Name_` varchar(80) default '',
  `ShortName_` varchar(50) default '',
  `Industry_` varchar(20) default '',
  `Address_` varchar(120) default '',
  `Tel_` varchar(30) default '',
  `Disable_` bit(1) default b'0',
  primary key (`UID_`)
) default charset=utf8mb4;

-- PhrEntity
create table if not exists `p_hr` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `DeptCode_` varchar(255) default '',
  `Mobile_` varchar(255) default '',
  `Position_` varchar(255) default '',
  `Coefficient_` decimal(18,4) default 0,
  `WorkStatus_` int default 0,
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- PhrPositionEntity
create table if not exists `p_hr_position` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `PostCoefficient_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- WorkStepProgress
create table if not exists `p_workstep_progress` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `step_code_` varchar(10) default '',
  `step_name_` varchar(30) default '',
  `auto_equipment_` int default 0,
  `finish_num_` decimal(18,4) default 0,
  `quality_inspection_` int default 0,
  `data_update_` int default 0,
  `remark_` varchar(50) default '',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_tbNo` (`corp_no_`,`tb_no_`,`step_code_`)
) default charset=utf8mb4;

-- Partbarcode
create table if not exists `partbarcode` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Barcode_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `wk_no_` varchar(255) default '',
  `SmallPrintTimes_` int default 0,
  `BigPrintTimes_` int default 0,
  `SecurityPrintTimes_` int default 0,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- PartinfoEntity
create table if not exists `PartInfo` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `EnDesc_` varchar(255) default '',
  `EnSpec_` varchar(255) default '',
  `Class1_` varchar(255) default '',
  `Class2_` varchar(255) default '',
  `Class3_` varchar(255) default '',
  `Brand_` varchar(255) default '',
  `WarrantyDay_` int default 0,
  `PartType_` varchar(255) default '',
  `ModelCode_` varchar(255) default '',
  `IDCode_` varchar(255) default '',
  `BoxCode_` varchar(255) default '',
  `OldBarcode_` varchar(255) default '',
  `BoxNum_` decimal(18,4) default 0,
  `BoxUnit_` varchar(255) default '',
  `Volume_` decimal(18,4) default 0,
  `CWCode_` varchar(255) default '',
  `DefaultCW_` varchar(255) default '',
  `DeptCode_` varchar(255) default '',
  `SupCode_` varchar(255) default '',
  `LastSupCode_` varchar(255) default '',
  `InUP_` decimal(18,4) default 0,
  `CostUP_` decimal(18,4) default 0,
  `UPControl_` int default 0,
  `PartSource_` int default 0,
  `BomLevel_` int default 0,
  `MakeCycle_` int default 0,
  `PurFrontDay_` int default 0,
  `QCCycle_` int default 0,
  `UseLotNumber_` bit(1) default b'0',
  `Used_` int default 0,
  `Remark_` varchar(255) default '',
  `Weight_` decimal(18,4) default 0,
  `PYCode_` varchar(255) default '',
  `Barcode_` varchar(255) default '',
  `ReadmeUrl_` varchar(255) default '',
  `DeliveryCycle_` int default 0,
  `OutUP_` decimal(18,4) default 0,
  `ListUP_` decimal(18,4) default 0,
  `OnlineSale_` bit(1) default b'0',
  `AllowDiscount_` bit(1) default b'0',
  `OutUP2_` decimal(18,4) default 0,
  `OverScale_` decimal(18,4) default 0,
  `UpdateDate_` datetime default current_timestamp on update current_timestamp,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- PartstockEntity
create table if not exists `PartStock` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Stock_` decimal(18,4) default 0,
  `OrdNum_` decimal(18,4) default 0,
  `PlanNum_` decimal(18,4) default 0,
  `MakeNum_` decimal(18,4) default 0,
  `PurNum_` decimal(18,4) default 0,
  `AvaiStock_` decimal(18,4) default 0,
  `WarnNum_` decimal(18,4) default 0,
  `MaxStock_` decimal(18,4) default 0,
  `LastUpdate_` datetime default null,
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- Procdeputeb
create table if not exists `procdeputeb` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `PartCode_` varchar(18) default '',
  `MinNum_` decimal(18,4) default 0,
  `MaxNum_` decimal(18,4) default 0,
  `TaxUP_` decimal(18,6) default 0,
  `OriUP_` decimal(18,6) default 0,
  `FlowCapacity_` decimal(18,4) default 0,
  `FlowStart_` decimal(18,4) default 0,
  `FlowEnd_` decimal(18,4) default 0,
  `QualityA_` decimal(18,4) default 0,
  `QualityB_` decimal(18,4) default 0,
  `QualityC_` decimal(18,4) default 0,
  `Remark_` varchar(100) default '',
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
  key `CorpNo__2` (`CorpNo_`,`PartCode_`)
) default charset=utf8mb4;

-- Procdeputeh
create table if not exists `procdeputeh` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(4) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` datetime default null,
  `DeptCode_` varchar(28) default '',
  `ProcCode_` varchar(10) default '',
  `ManageNo_` varchar(30) default '',
  `Remark_` varchar(100) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`),
  key `CorpNo__2` (`CorpNo_`,`TBDate_`,`TB_`),
  key `IX_CorpNo_ProcCode_` (`CorpNo_`,`DeptCode_`,`ProcCode_`)
) default charset=utf8mb4;

-- Prodayb
create table if not exists `prodayb` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `OrdNo_` varchar(20) default '',
  `OrdIt_` int default 0,
  `ProcCode_` varchar(10) default '',
  `PartCode_` varchar(18) default '',
  `Rate1_` decimal(18,4) default 0,
  `Num1_` decimal(18,4) default 0,
  `Num_` decimal(18,4) default 0,
  `Num2_` decimal(18,4) default 0,
  `Kilograms_` decimal(18,4) default 0,
  `WatchStaff_` varchar(30) default '',
  `OriUP_` decimal(18,6) default 0,
  `Amount_` decimal(18,4) default 0,
  `IsReceive_` bit(1) default b'0',
  `Remark_` varchar(200) default '',
  `Final_` bit(1) default b'0',
  `OutNum_` decimal(18,4) default 0,
  `SrcapNum_` decimal(18,4) default 0,
  `ToBA_` int default 0,
  `Quality_` varchar(20) default '',
  `QCRetNum_` decimal(18,4) default 0,
  `OPNo_` varchar(20) default '',
  `OPIt_` int default 0,
  `Finish_` bit(1) default b'0',
  `MachineNo_` varchar(30) default '',
  `Technician_` varchar(30) default '',
  `DefectiveNum_` decimal(18,4) default 0,
  `OverDays_` int default 0,
  `WPNo_` varchar(20) default '',
  `ToTF_` bit(1) default b'0',
  `StaffCodes_` varchar(100) default '',
  `ReworkNum_` decimal(18,4) default 0,
  `MachineHead_` varchar(10) default '',
  `DefaultCW_` varchar(30) default '',
  `LineDept_` varchar(28) default '',
  `DeptCode_` varchar(28) default '',
  `TakeDept_` varchar(28) default '',
  `ReceiveUser_` varchar(10) default '',
  `WorkNum_` int default 0,
  `WorkTime_` decimal(18,4) default 0,
  `CWCode_` varchar(10) default '',
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
  key `COrpNo__4` (`CorpNo_`,`PartCode_`),
  key `CorpNo__3` (`CorpNo_`,`OrdNo_`,`OrdIt_`,`ProcCode_`),
  key `CorpNo__5` (`CorpNo_`,`WPNo_`)
) default charset=utf8mb4;

-- Prodayh
create table if not exists `prodayh` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(4) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` datetime default null,
  `DeptCode_` varchar(28) default '',
  `WHCode_` varchar(10) default '',
  `TakeDept_` varchar(28) default '',
  `WorkType_` int default 0,
  `AutoInStock_` bit(1) default b'0',
  `ManageNo_` varchar(30) default '',
  `PlanNum_` decimal(18,4) default 0,
  `WorkNum_` int default 0,
  `WorkTime_` decimal(18,4) default 0,
  `TAmount_` decimal(18,4) default 0,
  `PrintTimes_` int default 0,
  `CostCorpNo_` varchar(10) default '',
  `Logistics_` varchar(50) default '',
  `FastMail_` varchar(50) default '',
  `FreightWay_` varchar(50) default '',
  `StaffCodes_` varchar(255) default '',
  `StartTime_` datetime default null,
  `EndTime_` datetime default null,
  `SyncStatus_` int default 0,
  `Remark_` varchar(200) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`),
  key `CorpNo__2` (`CorpNo_`,`TBDate_`,`DeptCode_`)
) default charset=utf8mb4;

-- PurBodyEntity
create table if not exists `PurB` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `Unit1_` varchar(255) default '',
  `Rate1_` decimal(18,4) default 0,
  `Num_` decimal(18,4) default 0,
  `Num1_` decimal(18,4) default 0,
  `ReqNum_` decimal(18,4) default 0,
  `SpareNum_` decimal(18,4) default 0,
  `InNum_` decimal(18,4) default 0,
  `SpareIn_` decimal(18,4) default 0,
  `RetNum_` decimal(18,4) default 0,
  `GoodUP_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `Discount_` decimal(18,4) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `BoxOriUP_` decimal(18,4) default 0,
  `BoxOriAmount_` decimal(18,4) default 0,
  `CWCode_` varchar(255) default '',
  `ReceiveDate_` date default null,
  `ODNo_` varchar(255) default '',
  `ODIt_` int default 0,
  `UPControl_` int default 0,
  `SupAccept_` int default 0,
  `Finish_` int default 0,
  `Approval_` bit(1) default b'0',
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `OrdNo_` varchar(30) default '',
  `OrdIt_` int default 0,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- PurHeadEntity
create table if not exists `PurH` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` date default null,
  `SupCode_` varchar(255) default '',
  `RecCode_` varchar(255) default '',
  `SalesCode_` varchar(255) default '',
  `WHCode_` varchar(255) default '',
  `ManageNo_` varchar(255) default '',
  `MakeNo_` varchar(255) default '',
  `DBType_` int default 0,
  `Currency_` varchar(255) default '',
  `ExRate_` decimal(18,4) default 0,
  `PayType_` int default 0,
  `Tax_` decimal(18,4) default 0,
  `Amount_` decimal(18,4) default 0,
  `TOriAmount_` decimal(18,4) default 0,
  `ReceiveDate_` date default null,
  `ERPControl_` int default 0,
  `MakeToDA_` bit(1) default b'0',
  `Return_` bit(1) default b'0',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- QCBadReasonEntity
create table if not exists `qc_bad_reason` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `code_` varchar(10) default '',
  `name_` varchar(40) default '',
  `category_code_` varchar(10) default '',
  `type_code_` varchar(10) default '',
  `enable_` bit(1) default b'0',
  `version_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- QCBadReasonTypeEntity
create table if not exists `qc_bad_reason_type` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `code_` varchar(10) default '',
  `name_` varchar(40) default '',
  `enable_` bit(1) default b'0',
  `remark_` varchar(100) default '',
  `version_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- QCCategoryCodeEntity
create table if not exists `qc_category_code` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `code_` varchar(255) default '',
  `name_` varchar(255) default '',
  `type_` int default 0,
  `standard_` int default 0,
  `qc_user_` varchar(255) default '',
  `ac_` decimal(18,4) default 0,
  `re_` decimal(18,4) default 0,
  `cri_` decimal(18,4) default 0,
  `maj_` decimal(18,4) default 0,
  `min_` decimal(18,4) default 0,
  `enable_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- QCCheckCodeEntity
create table if not exists `qc_check_code` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `code_` varchar(10) default '',
  `name_` varchar(20) default '',
  `unit_` varchar(10) default '',
  `value_` varchar(100) default '',
  `standard_` varchar(100) default '',
  `device_` varchar(100) default '',
  `judge_type_` int default 0,
  `enable_` bit(1) default b'0',
  `version_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- QCCheckDetailEntity
create table if not exists `qc_check_detail` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `date_` date default null,
  `category_code_` varchar(10) default '',
  `check_code_` varchar(10) default '',
  `part_code_` varchar(18) default '',
  `standard_value_` varchar(100) default '',
  `value_` varchar(1000) default '',
  `avg_value_` decimal(18,4) default 0,
  `type_` int default 0,
  `reject_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_tb_it` (`corp_no_`,`tb_no_`,`it_`),
  key `idx_corp_date` (`corp_no_`,`date_`)
) default charset=utf8mb4;

-- QCCheckPlanEntity
create table if not exists `qc_check_plan` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `category_code_` varchar(10) default '',
  `check_code_` varchar(10) default '',
  `method_` int default 0,
  `mode_` int default 0,
  `standard_` int default 0,
  `num_` decimal(18,4) default 0,
  `aql_` decimal(18,4) default 0,
  `tool_` varchar(30) default '',
  `result_type_` int default 0,
  `scale_` decimal(18,4) default 0,
  `allow_up_` decimal(18,4) default 0,
  `allow_down_` decimal(18,4) default 0,
  `cri_` decimal(18,4) default 0,
  `maj_` decimal(18,4) default 0,
  `min_` decimal(18,4) default 0,
  `required_` bit(1) default b'0',
  `enable_` bit(1) default b'0',
  `remark_` varchar(100) default '',
  `version_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_category_check` (`corp_no_`,`category_code_`,`check_code_`)
) default charset=utf8mb4;

-- QCCheckRegisterBEntity
create table if not exists `qc_check_registerb` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `check_code_` varchar(10) default '',
  `unit_` varchar(10) default '',
  `standard_` varchar(20) default '',
  `standard_value_` varchar(100) default '',
  `value_` varchar(255) default '',
  `avg_value_` decimal(18,4) default 0,
  `device_` varchar(50) default '',
  `required_` bit(1) default b'0',
  `final_` bit(1) default b'0',
  `proc_code_` varchar(10) default '',
  `step_code_` varchar(10) default '',
  `pass_num_` decimal(18,4) default 0,
  `fail_num_` decimal(18,4) default 0,
  `remark_` varchar(100) default '',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_tbNo_it` (`corp_no_`,`tb_no_`,`it_`)
) default charset=utf8mb4;

-- QCCheckRegisterHEntity
create table if not exists `qc_check_registerh` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `tb_date_` date default null,
  `type_` int default 0,
  `standard_no_` varchar(255) default '',
  `category_code_` varchar(255) default '',
  `part_code_` varchar(255) default '',
  `desc_` varchar(255) default '',
  `spec_` varchar(255) default '',
  `lot_no_` varchar(255) default '',
  `lot_num_` decimal(18,4) default 0,
  `check_num_` decimal(18,4) default 0,
  `pass_num_` decimal(18,4) default 0,
  `fail_num_` decimal(18,4) default 0,
  `sup_code_` varchar(255) default '',
  `src_tb_` varchar(255) default '',
  `src_no_` varchar(255) default '',
  `src_it_` int default 0,
  `do_no_` varchar(255) default null,
  `manage_no_` varchar(255) default '',
  `proc_code_` varchar(255) default '',
  `inspect_type_` int default 0,
  `check_user_` varchar(255) default '',
  `reason_code_` varchar(255) default '',
  `reject_` int default 0,
  `result_` int default 0,
  `humiture_` varchar(255) default '',
  `sample_level_` varchar(255) default '',
  `status_` int default 0,
  `remark_` varchar(255) default '',
  `create_user_` varchar(255) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(255) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- QCCheckStandardEntity
create table if not exists `qc_check_standard` (
  `UID_` int not null auto_increment,
  `no_` varchar(20) default '',
  `corp_no_` varchar(10) default '',
  `part_code_` varchar(18) default '',
  `class1_` varchar(30) default '',
  `class2_` varchar(30) default '',
  `class3_` varchar(30) default '',
  `obj_code_` varchar(28) default '',
  `tb_` varchar(4) default '',
  `category_code_` varchar(10) default '',
  `qc_category_` int default 0,
  `check_user_` varchar(10) default '',
  `check_equipment_` varchar(20) default '',
  `check_standard_` varchar(100) default '',
  `enable_` bit(1) default b'0',
  `proc_code_` varchar(10) default '',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_part_obj_tb` (`corp_no_`,`part_code_`,`obj_code_`,`tb_`)
) default charset=utf8mb4;

-- QCCheckStandardLinkEntity
create table if not exists `qc_check_standard_link` (
  `UID_` int not null auto_increment,
  `no_` varchar(20) default '',
  `corp_no_` varchar(10) default '',
  `part_code_` varchar(18) default '',
  `category_code_` varchar(10) default '',
  `check_code_` varchar(10) default '',
  `device_type_` varchar(10) default '',
  `standard_value_` varchar(100) default '',
  `float_up_` varchar(100) default '',
  `float_down_` varchar(100) default '',
  `judge_type_` int default 0,
  `proc_code_` varchar(10) default '',
  `step_code_` varchar(10) default '',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  key `UK_corp_part_category_check` (`corp_no_`,`part_code_`,`category_code_`,`check_code_`)
) default charset=utf8mb4;

-- QCCheckTotalEntity
create table if not exists `qc_check_total` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `ym_` int default 0,
  `part_code_` varchar(18) default '',
  `good_num_` decimal(18,4) default 0,
  `defect_num_` decimal(18,4) default 0,
  `reject_num_` decimal(18,4) default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- QCMakeSNBindEntity
create table if not exists `qc_make_sn_bind` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(30) default '',
  `make_sn_` varchar(30) default '',
  `step_code_` varchar(10) default '',
  `qrcode_` varchar(100) default '',
  `repeat_` int default 0,
  `inspect_` int default 0,
  `remark_` varchar(100) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- QCMakeSNCheckEntity
create table if not exists `qc_make_sn_check` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(30) default '',
  `make_sn_` varchar(30) default '',
  `bid_` int default 0,
  `check_value_` varchar(10) default '',
  `remark_` varchar(100) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- QRCodeEntity
create table if not exists `qrcode` (
  `UID_` bigint not null auto_increment,
  `Code_` varchar(40) default '',
  `CorpNo_` varchar(10) default '',
  `Name_` varchar(80) default '',
  `Data_` varchar(2000) default '',
  `Class_` varchar(80) default '',
  `Order_` varchar(60) default '',
  `IsLong_` bit(1) default b'0',
  `ExpirationTime_` datetime default null,
  `CreateUser_` varchar(30) default '',
  `CreateTime_` datetime default null,
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- QCEquipmentEntity
create table if not exists `s_qc_equipment` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `code_` varchar(30) default '',
  `name_` varchar(30) default '',
  `dept_code_` varchar(30) default '',
  `user_code_` varchar(30) default '',
  `user_name_` varchar(30) default '',
  `step_code_` varchar(10) default '',
  `scan_code_` varchar(30) default '',
  `automatic_` bit(1) default b'0',
  `com_` varchar(30) default '',
  `baud_rate_` int default 0,
  `type_` varchar(30) default '',
  `remark_` varchar(100) default '',
  `version_` int default 0,
  `create_user_` varchar(11) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(11) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  key `ix_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- Scmsupbrand
create table if not exists `scmsupbrand` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Brand_` varchar(30) default '',
  `BrandCorpNo_` varchar(10) default '',
  `It_` int default 0,
  `Public_` int default 0,
  `ShareMode_` int default 0,
  `StockShare_` bit(1) default b'0',
  `Disable_` bit(1) default b'0',
  `Remark_` varchar(100) default '',
  `BrandLogo_` varchar(255) default '',
  `PYCode_` varchar(30) default '',
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateKey_` varchar(38) default '',
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`Brand_`),
  key `ShareMode_` (`CorpNo_`,`ShareMode_`)
) default charset=utf8mb4;

-- Stepdeputeb
create table if not exists `stepdeputeb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `PartCode_` varchar(18) default '',
  `OriUP_` decimal(18,4) default 0,
  `MinNum_` decimal(18,4) default 0,
  `MaxNum_` decimal(18,4) default 0,
  `Final_` bit(1) default b'0',
  `Disable_` bit(1) default b'0',
  `Remark_` varchar(100) default '',
  primary key (`UID_`),
  unique key `IX_CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
  key `IX_PartCode_` (`CorpNo_`,`PartCode_`)
) default charset=utf8mb4;

-- Stepdeputeh
create table if not exists `stepdeputeh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(4) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` datetime default null,
  `DeptCode_` varchar(28) default '',
  `StepCode_` varchar(10) default '',
  `ManageNo_` varchar(20) default '',
  `Remark_` varchar(100) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  unique key `IX_CorpNo_` (`CorpNo_`,`TB_`,`TBNo_`),
  key `IX_StepCode_` (`CorpNo_`,`StepCode_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- StockCWListEntity
create table if not exists `StockCWList` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `ManageCode_` varchar(255) default '',
  `RepairedCW_` int default 0,
  `WayDays_` int default 0,
  `NotScan_` bit(1) default b'0',
  `Disable_` bit(1) default b'0',
  primary key (`UID_`)
) default charset=utf8mb4;

-- SupInfoEntity
create table if not exists `supinfo` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `ShortName_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `Currency_` varchar(255) default '',
  `TaxRate_` decimal(18,4) default 0,
  `TaxType_` int default 0,
  `Depute_` bit(1) default b'0',
  `VineCorp_` varchar(255) default '',
  `Disable_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- ContrastStockcwEntity
create table if not exists `t_contrast_stockcw` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `cw_code_` varchar(255) default '',
  `net_corp_no_` varchar(255) default '',
  `net_cw_code_` varchar(255) default '',
  primary key (`UID_`)
) default charset=utf8mb4;

-- CustomerComplaintBEntity
create table if not exists `t_customer_complaint_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `it_` int default 0,
  `question_` varchar(255) default '',
  `cause_improve_` varchar(255) default '',
  `final_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- CustomerComplaintHEntity
create table if not exists `t_customer_complaint_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `tb_date_` date default null,
  `cus_code_` varchar(255) default '',
  `part_code_` varchar(255) default '',
  `lot_no_` varchar(255) default '',
  `src_no_` varchar(255) default '',
  `do_no_` varchar(255) default '',
  `cause_` varchar(255) default '',
  `cause_improve_` varchar(255) default '',
  `question_` varchar(255) default '',
  `plan_` int default 0,
  `handle_status_` int default 0,
  `push_user_` varchar(255) default '',
  `expire_time_` date default null,
  `status_` int default 0,
  `final_` bit(1) default b'0',
  `remark_` varchar(255) default '',
  `update_user_` varchar(255) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- LotNoDetailEntity
create table if not exists `t_lotno_detail` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `Type_` int default 0,
  `PartCode_` varchar(255) default '',
  `LotNo_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  `UsedNum_` decimal(18,4) default 0,
  `CWCode_` varchar(255) default '',
  `TBDate_` date default null,
  `ProductionDate_` date default null,
  `Remark_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(255) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- MakeBoxInfoEntity
create table if not exists `t_make_box_info` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(20) default '',
  `box_code_` varchar(30) default '',
  `it_` int default 0,
  `part_code_` varchar(18) default '',
  `quantity_` int default 0,
  `print_times_` int default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_box` (`corp_no_`,`box_code_`)
) default charset=utf8mb4;

-- MakeBoxLinkEntity
create table if not exists `t_make_box_link` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `box_code_` varchar(30) default '',
  `make_sn_` varchar(30) default '',
  `box_num_` decimal(18,6) default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_cop_box_sn` (`corp_no_`,`box_code_`,`make_sn_`)
) default charset=utf8mb4;

-- MakeCalendarEntity
create table if not exists `t_make_calendar` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `parent_dept_` varchar(30) default '',
  `dept_code_` varchar(30) default '',
  `date_` datetime default null,
  `work_times_` decimal(18,4) default 0,
  `cost_rate_` decimal(18,4) default 0,
  `remark_` varchar(30) default '',
  `coefficient_` decimal(18,4) default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  key `ix_corp_dept_date` (`corp_no_`,`dept_code_`,`date_`)
) default charset=utf8mb4;

-- MakeCapacityEntity
create table if not exists `t_make_capacity` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `dept_code_` varchar(30) default '',
  `date_` datetime default null,
  `work_times_` int default 0,
  `used_times_` int default 0,
  `left_times_` int default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_dept_date` (`corp_no_`,`dept_code_`,`date_`)
) default charset=utf8mb4;

-- MakeMaterialEntity
create table if not exists `t_make_material` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `dept_code_` varchar(10) default '',
  `line_code_` varchar(28) default '',
  `process_code_` varchar(10) default '',
  `make_no_` varchar(20) default '',
  `make_it_` int default 0,
  `online_date_` datetime default null,
  `make_num_` decimal(18,4) default 0,
  `part_code_` varchar(18) default '',
  `desc_` varchar(100) default '',
  `spec_` varchar(250) default '',
  `unit_` varchar(4) default '',
  `base_num_` decimal(18,6) default 0,
  `use_num_` decimal(18,4) default 0,
  `owe_num_` decimal(18,4) default 0,
  `pur_cycle_` int default 0,
  `qc_cycle_` int default 0,
  `req_date_` datetime default null,
  `req_no_` varchar(20) default '',
  `req_it_` int default 0,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- MakePalletInfoEntity
create table if not exists `t_make_pallet_info` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(20) default '',
  `pallet_code_` varchar(30) default '',
  `it_` int default 0,
  `part_code_` varchar(18) default '',
  `quantity_` int default 0,
  `print_times_` int default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_pallet` (`corp_no_`,`pallet_code_`)
) default charset=utf8mb4;

-- MakePalletLinkEntity
create table if not exists `t_make_pallet_link` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `pallet_code_` varchar(30) default '',
  `box_type_` int default 0,
  `box_code_` varchar(30) default '',
  `box_num_` decimal(18,4) default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_cop_pallet_box` (`corp_no_`,`pallet_code_`,`box_code_`)
) default charset=utf8mb4;

-- MakePartItemBindEntity
create table if not exists `t_make_part_item_bind` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(30) default '',
  `make_sn_` varchar(30) default '',
  `step_code_` varchar(10) default '',
  `part_code_` varchar(18) default '',
  `item_code_` varchar(20) default '',
  `inspect_` int default 0,
  `inspector_` varchar(10) default '',
  `update_user_` varchar(10) default '',
  `update_date_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_date_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- MakePartItemInfoEntity
create table if not exists `t_make_part_item_info` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `part_code_` varchar(18) default '',
  `item_code_` varchar(20) default '',
  `item_name_` varchar(30) default '',
  `step_code_` varchar(10) default '',
  `name_code_` varchar(30) default '',
  `update_user_` varchar(10) default '',
  `update_date_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_date_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- MakePlanEntity
create table if not exists `t_make_plan` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `dept_code_` varchar(10) default '',
  `line_code_` varchar(28) default '',
  `proc_code_` varchar(10) default '',
  `make_no_` varchar(20) default '',
  `make_it_` int default 0,
  `model_` varchar(30) default '',
  `part_code_` varchar(18) default '',
  `desc_` varchar(100) default '',
  `unit_` varchar(4) default '',
  `num_` decimal(18,4) default 0,
  `out_date_` datetime default null,
  `make_cycle_` int default 0,
  `online_date_` datetime default null,
  `level_` int default 0,
  `work_no_` varchar(20) default '',
  `to_material_` int default 0,
  `to_mrp_` int default 0,
  `to_op_` int default 0,
  `op_num_` decimal(18,4) default 0,
  `need_times_` int default 0,
  `err_code_` int default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  key `Index1_` (`corp_no_`,`dept_code_`,`line_code_`,`proc_code_`,`make_no_`,`make_it_`,`online_date_`),
  key `Index2_` (`corp_no_`,`line_code_`,`make_no_`,`make_it_`,`online_date_`)
) default charset=utf8mb4;

-- MakePurDelivery
create table if not exists `t_make_pur_delivery` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `online_date_` datetime default null,
  `dept_code_` varchar(10) default '',
  `proc_code_` varchar(10) default '',
  `obj_no_` varchar(20) default '',
  `obj_it_` int default 0,
  `need_num_` decimal(18,4) default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- MakeRepairEntity
create table if not exists `t_make_repair` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `repair_code_` varchar(30) default '',
  `wk_no_` varchar(20) default '',
  `make_sn_` varchar(30) default '',
  `origin_order_` varchar(20) default '',
  `part_code_` varchar(18) default '',
  `from_step_` varchar(10) default '',
  `back_step_` varchar(10) default '',
  `line_code_` varchar(28) default '',
  `defect_code_` varchar(10) default '',
  `cause_code_` varchar(10) default '',
  `location_` varchar(30) default '',
  `slove_code_` varchar(10) default '',
  `content_` varchar(100) default '',
  `remark_` varchar(100) default '',
  `repair_user_` varchar(10) default '',
  `repair_time_` datetime default null,
  `repair_status_` int default 0,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_sn` (`corp_no_`,`repair_code_`),
  key `uk_corp_wk` (`corp_no_`,`wk_no_`)
) default charset=utf8mb4;

-- MakeRepairCauseEntity
create table if not exists `t_make_repair_cause` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `cause_code_` varchar(30) default '',
  `cause_name_` varchar(30) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_cause` (`corp_no_`,`cause_code_`)
) default charset=utf8mb4;

-- MakeRepairDefectEntity
create table if not exists `t_make_repair_defect` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `defect_code_` varchar(30) default '',
  `defect_name_` varchar(30) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_defect` (`corp_no_`,`defect_code_`)
) default charset=utf8mb4;

-- MakeRepairSloveEntity
create table if not exists `t_make_repair_slove` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `slove_code_` varchar(30) default '',
  `slove_name_` varchar(30) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_slove` (`corp_no_`,`slove_code_`)
) default charset=utf8mb4;

-- MakeListBSecondaryEntity
create table if not exists `t_makelistb_secondary` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `PartCode_` varchar(255) default '',
  `RePartCode_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- TMrpBombEntity
create table if not exists `t_mrp_bom_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tbno_` varchar(20) default '',
  `it_` int default 0,
  `make_no_` varchar(20) default '',
  `make_it_` int default 0,
  `part_code_` varchar(18) default '',
  `desc_` varchar(100) default '',
  `spec_` varchar(250) default '',
  `unit_` varchar(4) default '',
  `num_` decimal(18,4) default 0,
  `final_` bit(1) default b'0',
  `status_` int default 0,
  `remark_` varchar(100) default '',
  primary key (`UID_`),
  unique key `ix_corp_tbno_it` (`corp_no_`,`tbno_`,`it_`)
) default charset=utf8mb4;

-- TMrpBomDetailEntity
create table if not exists `t_mrp_bom_detail` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `mrp_no_` varchar(20) default '',
  `mrp_it_` int default 0,
  `make_no_` varchar(20) default '',
  `make_it_` int default 0,
  `part_code_` varchar(18) default '',
  `parent_code_` varchar(18) default '',
  `create_no_` varchar(20) default '',
  `status_` int default 0,
  `level_` int default 0,
  `num_` decimal(18,4) default 0,
  `reqNum_` decimal(18,4) default 0,
  `pur_status_` int default 0,
  `create_user_` varchar(10) default '',
  `create_date_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_date_` datetime default null,
  primary key (`UID_`),
  key `ix_corp_mrpno_level` (`corp_no_`,`mrp_no_`,`mrp_it_`,`part_code_`,`level_`)
) default charset=utf8mb4;

-- TMrpBomhEntity
create table if not exists `t_mrp_bom_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tbno_` varchar(20) default '',
  `tbdate_` datetime default null,
  `status_` int default 0,
  `manage_no_` varchar(30) default '',
  `remark_` varchar(100) default '',
  `final_` bit(1) default b'0',
  `create_user_` varchar(10) default '',
  `create_date_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_date_` datetime default null,
  primary key (`UID_`),
  unique key `ix_corp_tbno` (`corp_no_`,`tbno_`)
) default charset=utf8mb4;

-- TMrpBomTotalEntity
create table if not exists `t_mrp_bom_total` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `mrp_no_` varchar(20) default '',
  `level_` int default 0,
  `sum_num_` decimal(18,4) default 0,
  `record_num_` decimal(18,4) default 0,
  `final_` bit(1) default b'0',
  `process_` bit(1) default b'0',
  primary key (`UID_`),
  unique key `ix_corp_mrpno_level` (`corp_no_`,`mrp_no_`,`level_`)
) default charset=utf8mb4;

-- OrdBodyExtendEntity
create table if not exists `t_ordb_extend` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `it_` int default 0,
  `to_da_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- PartAssemblyHEntity
create table if not exists `t_part_assembly_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `code_` varchar(255) default '',
  `name_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_code` (`corp_no_`,`code_`)
) default charset=utf8mb4;

-- PartBarcodeVerifyEntity
create table if not exists `t_part_barcode_verify` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Barcode_` varchar(20) default '',
  `No_` int default 0,
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `IX_CorpNo_` (`CorpNo_`,`Barcode_`)
) default charset=utf8mb4;

-- PartBarcodeVerifyErrEntity
create table if not exists `t_part_barcode_verify_err` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Barcode_` varchar(20) default '',
  `Remark_` varchar(200) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `IX_CorpNo_` (`CorpNo_`,`Barcode_`)
) default charset=utf8mb4;

-- PartreplaceLogEntity
create table if not exists `t_part_replace_log` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `ReplaceType_` int default 0,
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `PartCode_` varchar(255) default '',
  `RePartCode_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- PartinfoExtendEntity
create table if not exists `t_partinfo_extend` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `part_code_` varchar(255) default '',
  `box_num_` decimal(18,4) default 0,
  `pallet_num_` decimal(18,4) default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- PieceSalaryDetail
create table if not exists `t_piece_salary_detail` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `date_` date default null,
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `staff_code_` varchar(10) default '',
  `dept_code_` varchar(28) default '',
  `part_code_` varchar(18) default '',
  `num_` decimal(18,4) default 0,
  `ori_up_` decimal(18,6) default 0,
  `post_coefficient_` decimal(18,4) default 0,
  `qualitya_` decimal(18,4) default 0,
  `qualityb_` decimal(18,4) default 0,
  `qualityc_` decimal(18,4) default 0,
  `flow_capacity_` decimal(18,4) default 0,
  `salary_` decimal(18,4) default 0,
  `remark_` varchar(100) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_tb_it_staff` (`corp_no_`,`tb_no_`,`it_`,`staff_code_`),
  key `idx_corp_date` (`corp_no_`,`date_`)
) default charset=utf8mb4;

-- PieceSalaryTotal
create table if not exists `t_piece_salary_total` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `ym_` int default 0,
  `staff_code_` varchar(10) default '',
  `salary_` decimal(18,4) default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_ym_staff` (`corp_no_`,`ym_`,`staff_code_`)
) default charset=utf8mb4;

-- ProcessDetailsEntity
create table if not exists `t_process_details` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `re_no_` varchar(20) default '',
  `it_` int default 0,
  `part_name_` varchar(30) default '',
  `work_code_` varchar(10) default '',
  `work_name_` varchar(30) default '',
  `operator_` varchar(20) default '',
  `num_` decimal(18,4) default 0,
  `ori_up_` decimal(18,4) default 0,
  `amount_` decimal(18,4) default 0,
  `assignee_` varchar(20) default '',
  `remark_` varchar(100) default '',
  `final_` bit(1) default b'0',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_reNo_it` (`corp_no_`,`re_no_`,`it_`)
) default charset=utf8mb4;

-- ProdayDetailEntity
create table if not exists `t_proday_detail` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `PartCode_` varchar(255) default '',
  `RealityPartCode_` varchar(255) default '',
  `LotNo_` varchar(255) default '',
  `BoxNo_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  `Balance_` decimal(18,4) default 0,
  `CompensateNum_` decimal(18,4) default 0,
  `GrossWeight_` decimal(18,4) default 0,
  `NetWeight_` decimal(18,4) default 0,
  `Cause_` varchar(255) default '',
  `EnDesc_` varchar(255) default '',
  `FAW_` varchar(255) default '',
  `FK_` varchar(255) default '',
  `JTS_` varchar(255) default '',
  `RC_` varchar(255) default '',
  `QCNo_` varchar(255) default '',
  `Worker_` varchar(255) default '',
  `Reject_` int default 0,
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- PrototypeInspectionReportEntity
create table if not exists `t_prototype_inspection_report` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `tb_date_` date default null,
  `status_` int default 0,
  `manage_no_` varchar(100) default '',
  `ord_no_` varchar(100) default '',
  `kit_model_` varchar(100) default '',
  `inspection_dept_` varchar(100) default '',
  `engineering_time_` date default null,
  `product_model_` varchar(100) default '',
  `shipment_place_` varchar(100) default '',
  `is_submission_` bit(1) default b'0',
  `confirm_time_` date default null,
  `product_time_` date default null,
  `ic_checkbox1_` bit(1) default b'0',
  `ic_checkbox2_` bit(1) default b'0',
  `ic_checkbox3_` bit(1) default b'0',
  `ic_checkbox4_` bit(1) default b'0',
  `is_change_notice_` bit(1) default b'0',
  `ds_spec_` varchar(100) default '',
  `ds_resolving_power_` varchar(30) default '',
  `ds_logic_board_` varchar(100) default '',
  `ds_level_require_` varchar(100) default '',
  `m_android_version_` varchar(100) default '',
  `m_ddr_` varchar(100) default '',
  `m_software_version_` varchar(100) default '',
  `m_model_` varchar(100) default '',
  `m_default_language_` varchar(100) default '',
  `pt_dc_backtesting_` varchar(100) default '',
  `pt_lamp_voltage_` decimal(18,4) default 0,
  `pt_power_` decimal(18,4) default 0,
  `pt_brightness_` decimal(18,4) default 0,
  `pt_current_` decimal(18,4) default 0,
  `pt_voltage_test_` varchar(100) default '',
  `rc_button_confirm_` bit(1) default b'0',
  `rc_distance_confirm_` bit(1) default b'0',
  `rc_model_` varchar(100) default '',
  `rc_code_value_` varchar(100) default '',
  `rc_is_screen_printing_` bit(1) default b'0',
  `pc_style_` varchar(100) default '',
  `pc_s_area_` varchar(100) default '',
  `pc_length_` varchar(100) default '',
  `pc_fish_clip_` bit(1) default b'0',
  `s_checkbox1_` bit(1) default b'0',
  `s_checkbox2_` bit(1) default b'0',
  `s_checkbox3_` bit(1) default b'0',
  `s_checkbox4_` bit(1) default b'0',
  `s_checkbox5_` bit(1) default b'0',
  `s_checkbox6_` bit(1) default b'0',
  `s_checkbox7_` bit(1) default b'0',
  `s_default_` varchar(100) default '',
  `c_checkbox1_` bit(1) default b'0',
  `c_checkbox2_` bit(1) default b'0',
  `c_checkbox3_` bit(1) default b'0',
  `c_content_` varchar(100) default '',
  `c_checkbox4_` bit(1) default b'0',
  `fi_atv_dtv_confirm_` bit(1) default b'0',
  `fi_hdmi_confirm_` bit(1) default b'0',
  `fi_arc_confirm_` bit(1) default b'0',
  `fi_ypbpr_confirm_` bit(1) default b'0',
  `fi_vga_confirm_` bit(1) default b'0',
  `fi_usb_confirm_` bit(1) default b'0',
  `fi_voice_confirm_` bit(1) default b'0',
  `fi_coaxial_confirm_` bit(1) default b'0',
  `fi_ci_confirm_` bit(1) default b'0',
  `fi_dolby_confirm_` bit(1) default b'0',
  `fi_av_confirm_` bit(1) default b'0',
  `fi_earphone_confirm_` bit(1) default b'0',
  `fi_bluetooth_confirm_` bit(1) default b'0',
  `fi_key_confirm_` bit(1) default b'0',
  `fi_in_logo_confirm_` bit(1) default b'0',
  `fi_app_confirm_` bit(1) default b'0',
  `fi_network_confirm_` bit(1) default b'0',
  `fi_android_confirm_` bit(1) default b'0',
  `fi_iphone_confirm_` bit(1) default b'0',
  `fi_reproducibility_confirm_` bit(1) default b'0',
  `fi_m_checkbox1_` bit(1) default b'0',
  `fi_mouse_button_` varchar(100) default '',
  `pm_cm_checkbox1_` bit(1) default b'0',
  `pm_cm_checkbox2_` bit(1) default b'0',
  `pm_cm_checkbox3_` bit(1) default b'0',
  `pm_cm_other_` varchar(100) default '',
  `pm_battery_` varchar(30) default '',
  `pm_b_other_` varchar(100) default '',
  `pm_ib_checkbox1_` bit(1) default b'0',
  `pm_ib_checkbox2_` bit(1) default b'0',
  `pm_ib_checkbox3_` bit(1) default b'0',
  `pm_ib_other_` varchar(100) default '',
  `pm_pb_checkbox1_` bit(1) default b'0',
  `pm_pb_checkbox2_` bit(1) default b'0',
  `pm_pb_checkbox3_` bit(1) default b'0',
  `pm_pb_checkbox4_` bit(1) default b'0',
  `pm_pb_checkbox5_` bit(1) default b'0',
  `pm_pb_ohter_` varchar(100) default '',
  `pm_instructions_` bit(1) default b'0',
  `pm_warranty_card_` bit(1) default b'0',
  `pm_base_screw_` bit(1) default b'0',
  `pm_wall_mounted_screws_` bit(1) default b'0',
  `pm_adapter_cable_` bit(1) default b'0',
  `pm_stickers_` bit(1) default b'0',
  `pm_other_` varchar(100) default '',
  `o_checkbox1_` bit(1) default b'0',
  `o_checkbox2_` bit(1) default b'0',
  `o_checkbox3_` bit(1) default b'0',
  `o_checkbox4_` bit(1) default b'0',
  `o_checkbox5_` bit(1) default b'0',
  `o_checkbox6_` bit(1) default b'0',
  `o_checkbox7_` bit(1) default b'0',
  `o_checkbox8_` bit(1) default b'0',
  `o_other_` varchar(100) default '',
  `l_checkbox1_` bit(1) default b'0',
  `l_checkbox2_` bit(1) default b'0',
  `l_checkbox3_` bit(1) default b'0',
  `l_checkbox4_` bit(1) default b'0',
  `pd_checkbox1_` bit(1) default b'0',
  `pd_checkbox2_` bit(1) default b'0',
  `pd_checkbox3_` bit(1) default b'0',
  `pd_ohter_` varchar(100) default '',
  `ff_has_logo_` bit(1) default b'0',
  `ff_logo_` varchar(100) default '',
  `ff_black_` bit(1) default b'0',
  `ff_other_color_` varchar(100) default '',
  `internal_and_external_` varchar(1000) default '',
  `other_issues_` varchar(1000) default '',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `uk_corp_tbno` (`corp_no_`,`tb_no_`),
  key `idx_corp_date` (`corp_no_`,`tb_date_`)
) default charset=utf8mb4;

-- PurReceiptBEntity
create table if not exists `t_pur_receipt_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `it_` int default 0,
  `part_code_` varchar(255) default '',
  `desc_` varchar(255) default '',
  `spec_` varchar(255) default '',
  `num_` decimal(18,4) default 0,
  `src_no_` varchar(255) default '',
  `src_it_` int default 0,
  `ab_no_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- PurReceiptHEntity
create table if not exists `t_pur_receipt_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `sup_code_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- ReceiveDispatchEntity
create table if not exists `t_receive_dispatch` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `Code_` varchar(255) default '',
  `Name_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- RepairInformationEntity
create table if not exists `t_repair_information` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `re_no_` varchar(20) default '',
  `tb_date_` date default null,
  `part_code_` varchar(18) default '',
  `lot_no_` varchar(30) default '',
  `color_` varchar(30) default '',
  `num_` decimal(18,4) default 0,
  `material_cost_` decimal(18,4) default 0,
  `lab_cost_` decimal(18,4) default 0,
  `freight_cost_` decimal(18,4) default 0,
  `amount_` decimal(18,4) default 0,
  `remark_` varchar(200) default '',
  `status_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_reNo` (`corp_no_`,`re_no_`)
) default charset=utf8mb4;

-- MakeSerialScanEntity
create table if not exists `t_serialno_scan` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `wk_no_` varchar(20) default '',
  `serial_no_` varchar(20) default '',
  `step_code_` varchar(10) default '',
  `staff_code_` varchar(10) default '',
  `defect_` bit(1) default b'0',
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  primary key (`UID_`),
  unique key `Index1_` (`corp_no_`,`step_code_`,`serial_no_`)
) default charset=utf8mb4;

-- TechnologicalProcessEntity
create table if not exists `t_technological_process` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `part_code_` varchar(255) default '',
  `it_` int default 0,
  `step_code_` varchar(255) default '',
  `desc_` varchar(255) default '',
  `spec_` varchar(255) default '',
  `description_` varchar(255) default '',
  `quantity_` int default 0,
  `std_hour_` decimal(18,4) default 0,
  `key_` bit(1) default b'0',
  `remark_` varchar(255) default '',
  primary key (`UID_`)
) default charset=utf8mb4;

-- TotalSecurityEntity
create table if not exists `t_total_security` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `LotNo_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- UnqualifiedPartBEntity
create table if not exists `t_unqualified_part_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `part_code_` varchar(18) default '',
  `desc_` varchar(100) default '',
  `spec_` varchar(250) default '',
  `lot_no_` varchar(30) default '',
  `num_` decimal(18,4) default 0,
  `suggestion_` int default 0,
  `subject_` varchar(100) default '',
  `src_no_` varchar(20) default '',
  `do_no_` varchar(20) default '',
  `final_` bit(1) default b'0',
  `remark_` varchar(100) default '',
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_tbNo_it` (`corp_no_`,`tb_no_`,`it_`)
) default charset=utf8mb4;

-- UnqualifiedPartHEntity
create table if not exists `t_unqualified_part_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `tb_date_` datetime default null,
  `status_` int default 0,
  `final_` bit(1) default b'0',
  `remark_` varchar(100) default '',
  `manage_no_` varchar(30) default '',
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `UK_corp_tbNo` (`corp_no_`,`tb_no_`),
  key `IX_corp_tbDate` (`corp_no_`,`tb_date_`)
) default charset=utf8mb4;

-- WorkStepTimeEntity
create table if not exists `t_work_step_time` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `wk_no_` varchar(255) default '',
  `dept_code_` varchar(255) default '',
  `type_` int default 0,
  `step_time_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- WorkPlanLotNoEntity
create table if not exists `t_workplan_lotno` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `make_no_` varchar(20) default '',
  `make_it_` int default 0,
  `no_` int default 0,
  `num_` decimal(18,4) default 0,
  `print_times_` int default 0,
  `create_user_` varchar(10) default '',
  `create_time_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_time_` datetime default null,
  primary key (`UID_`),
  unique key `uk_corp_make_lot` (`corp_no_`,`make_no_`,`make_it_`,`no_`)
) default charset=utf8mb4;

-- TranNaBEntity
create table if not exists `tran_na_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `mk_no_` varchar(20) default '',
  `mk_it_` int default 0,
  `final_` bit(1) default b'0',
  `cal_num_` int default 0,
  `version_` int default 0,
  primary key (`UID_`),
  unique key `Index1_` (`corp_no_`,`tb_no_`,`it_`)
) default charset=utf8mb4;

-- TranNaDetailEntity
create table if not exists `tran_na_detail` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `no_` varchar(10) default '',
  `parent_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `it_` int default 0,
  `part_code_` varchar(20) default '',
  `need_num_` decimal(18,4) default 0,
  `cur_stock_` decimal(18,4) default 0,
  `OutDate_` datetime default null,
  `final_` bit(1) default b'0',
  `version_` int default 0,
  primary key (`UID_`),
  unique key `Index1_` (`corp_no_`,`tb_no_`,`no_`),
  key `Index2_` (`corp_no_`,`tb_no_`,`parent_no_`)
) default charset=utf8mb4;

-- TranNaHEntity
create table if not exists `tran_na_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `tb_date_` date default null,
  `dept_code_` varchar(255) default '',
  `manage_no_` varchar(255) default '',
  `mode_` int default 0,
  `multistage_` bit(1) default b'0',
  `calculate_status_` int default 0,
  `calculate_result_` varchar(255) default '',
  `finish_` int default 0,
  `status_` int default 0,
  `final_` bit(1) default b'0',
  `remark_` varchar(255) default '',
  `create_user_` varchar(10) default '',
  `create_date_` datetime default null,
  `update_user_` varchar(10) default '',
  `update_date_` datetime default null,
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- TranNaTotalEntity
create table if not exists `tran_na_total` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(255) default '',
  `tb_no_` varchar(255) default '',
  `it_` int default 0,
  `part_code_` varchar(255) default '',
  `type_` int default 0,
  `out_date_` datetime default null,
  `need_num_` decimal(18,4) default 0,
  `req_num_` decimal(18,4) default 0,
  `cur_stock_` decimal(18,4) default 0,
  `fa_no_` varchar(255) default '',
  `mrp_req_num_` decimal(18,4) default 0,
  `mrp_pur_num_` decimal(18,4) default 0,
  `mrp_ord_num_` decimal(18,4) default 0,
  `mrp_plan_num_` decimal(18,4) default 0,
  `mrp_make_num_` decimal(18,4) default 0,
  `mrp_warn_num_` decimal(18,4) default 0,
  `mrp_max_stock_` decimal(18,4) default 0,
  `mrp_balance_num_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- Trana2b
create table if not exists `TranA2B` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  `SpareNum_` decimal(18,4) default 0,
  `Rate1_` decimal(18,4) default 0,
  `GoodUP_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `LastUP_` decimal(18,4) default 0,
  `Discount_` decimal(18,4) default 0,
  `UPControl_` int default 0,
  `SupPart_` varchar(255) default '',
  `PurNo_` varchar(255) default '',
  `PurIt_` int default 0,
  `QCType_` int default 0,
  `QCRetNum_` decimal(18,4) default 0,
  `Num1_` decimal(18,4) default 0,
  `Unit1_` varchar(255) default '',
  `OriAmount_` decimal(18,4) default 0,
  `BoxOriUP_` decimal(18,4) default 0,
  `BoxOriAmount_` decimal(18,4) default 0,
  `IsFree_` bit(1) default b'0',
  `InvalidNum_` decimal(18,4) default 0,
  `Remark_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  `ProductionDate_` date default null,
  `DefaultCW_` varchar(255) default '',
  `Quality_` varchar(255) default '',
  `RDCode_` varchar(255) default '',
  `SupBCNo_` varchar(255) default '',
  `SupBCIt_` int default 0,
  `ManageNo_` varchar(255) default '',
  `CostUP_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Trana2h
create table if not exists `TranA2H` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` date default null,
  `SupCode_` varchar(255) default '',
  `WHCode_` varchar(255) default '',
  `PayType_` int default 0,
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `ID_` varchar(255) default '',
  `RecCode_` varchar(255) default '',
  `Currency_` varchar(255) default '',
  `ExRate_` decimal(18,4) default 0,
  `TaxRate_` decimal(18,4) default 0,
  `Tax_` decimal(18,4) default 0,
  `TOriAmount_` decimal(18,4) default 0,
  `Amount_` decimal(18,4) default 0,
  `BoxAmount_` decimal(18,4) default 0,
  `CashAmount_` decimal(18,4) default 0,
  `SumNum_` decimal(18,4) default 0,
  `CostCorpNo_` varchar(255) default '',
  `IsReturn_` bit(1) default b'0',
  `ManageNo_` varchar(255) default '',
  `Remark_` varchar(255) default '',
  `SupBCNo_` varchar(255) default '',
  `PrintTimes_` int default 0,
  `ERPControl_` int default 0,
  `SyncStatus_` int default 0,
  `BillNo_` varchar(255) default '',
  `ToBill_` int default 0,
  `ToAccNo_` varchar(255) default '',
  `Logistics_` varchar(255) default '',
  `FastMail_` varchar(255) default '',
  `RDCode_` varchar(255) default '',
  `AppUser_` varchar(255) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(255) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Tranb1bEntity
create table if not exists `TranB1B` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  `SpareNum_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `Final_` bit(1) default b'0',
  `ManageNo_` varchar(255) default '',
  `Remark_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Tranb1hEntity
create table if not exists `TranB1H` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` date default null,
  `CusCode_` varchar(255) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `ScanStatus_` int default 0,
  `FastMail_` varchar(255) default '',
  `Logistics_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Tranc2bEntity
create table if not exists `TranC2B` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `PartCode_` varchar(255) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(255) default '',
  `Unit1_` varchar(255) default '',
  `CWCode_` varchar(255) default '',
  `SrcCWCode_` varchar(255) default '',
  `TarCWCode_` varchar(255) default '',
  `ProcCode_` varchar(255) default '',
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `WKNo_` varchar(255) default '',
  `SrcNo_` varchar(255) default '',
  `SrcIt_` int default 0,
  `Num_` decimal(18,4) default 0,
  `Num1_` decimal(18,4) default 0,
  `Rate1_` decimal(18,4) default 0,
  `SpareNum_` decimal(18,4) default 0,
  `CurStock_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `CostUP_` decimal(18,4) default 0,
  `AxleNum_` decimal(18,4) default 0,
  `SingleWeight_` decimal(18,4) default 0,
  `SingleLength_` decimal(18,4) default 0,
  `UpdateKey_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `ProductCode_` varchar(255) default '',
  `MakeNum_` decimal(18,4) default 0,
  `Finish_` int default 0,
  `NewStock_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Tranc2hEntity
create table if not exists `TranC2H` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `ID_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` datetime default null,
  `DeptCode_` varchar(255) default '',
  `LineCode_` varchar(255) default '',
  `SalesCode_` varchar(255) default '',
  `WHCode_` varchar(255) default '',
  `SrcWHCode_` varchar(255) default '',
  `TarWHCode_` varchar(255) default '',
  `RDCode_` varchar(255) default '',
  `ManageNo_` varchar(255) default '',
  `Currency_` varchar(255) default '',
  `ExRate_` decimal(18,4) default 0,
  `PayType_` int default 0,
  `Tax_` decimal(18,4) default 0,
  `TNum_` decimal(18,4) default 0,
  `TOriAmount_` decimal(18,4) default 0,
  `CashAmount_` decimal(18,4) default 0,
  `PrintTimes_` int default 0,
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(255) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(255) default '',
  `Type_` int default 0,
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- Trand2h
create table if not exists `TranD2H` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TB_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `TBDate_` date default null,
  `ManageNo_` varchar(255) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- TranTFBEntity
create table if not exists `transferb` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `PartCode_` varchar(18) default '',
  `Desc_` varchar(80) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(4) default '',
  `OutNum_` decimal(18,4) default 0,
  `WPNo_` varchar(20) default '',
  `Remark_` varchar(200) default '',
  `Final_` bit(1) default b'0',
  `SrcapNum_` decimal(18,4) default 0,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
  key `CorpNo__2` (`CorpNo_`,`WPNo_`)
) default charset=utf8mb4;

-- TranTFHEntity
create table if not exists `transferh` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(4) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` date default null,
  `DeptCode_` varchar(28) default '',
  `ProcCode_` varchar(200) default '',
  `TransferDept_` varchar(28) default '',
  `TransferProc_` varchar(10) default '',
  `ManageNo_` varchar(30) default '',
  `Remark_` varchar(200) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- UserInfoEntity
create table if not exists `userinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(30) default '',
  `Name_` varchar(50) default '',
  `DeptCode_` varchar(30) default '',
  `RoleCode_` varchar(30) default '',
  `PersonCode_` varchar(30) default '',
  `Mobile_` varchar(30) default '',
  `Enabled_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- UserRolesInfoEntity
create table if not exists `userroles` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(30) default '',
  `Name_` varchar(50) default '',
  `StandardRole_` varchar(30) default '',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- WorkpieceEntity
create table if not exists `workpiece` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `WKNo_` varchar(20) default '',
  `ProcCode_` varchar(10) default '',
  `StepCode_` varchar(10) default '',
  `HCode_` varchar(10) default '',
  `WorkDate_` date default null,
  `PartCode_` varchar(18) default '',
  `Num_` decimal(18,4) default 0,
  `SrcapNum_` decimal(18,4) default 0,
  `Rate1_` decimal(18,4) default 0,
  `StepTimes_` int default 0,
  `FinishPartRate_` decimal(18,4) default 0,
  `StepWage_` decimal(18,6) default 0,
  `Amount_` decimal(18,4) default 0,
  `Remark_` varchar(100) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `WorkHour_` decimal(18,4) default 0,
  `ToOP_` int default 0,
  `OPNo_` varchar(20) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
  key `CorpNo__2` (`CorpNo_`,`WKNo_`,`StepCode_`,`HCode_`)
) default charset=utf8mb4;

-- Workpiecehr
create table if not exists `workpiecehr` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `HCode_` varchar(10) default '',
  `WorkHour_` decimal(18,4) default 0,
  `Coefficient_` decimal(18,4) default 0,
  `CoeffHour_` decimal(18,4) default 0,
  `Wage_` decimal(18,4) default 0,
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  unique key `CorpNo_TBNo_It` (`CorpNo_`,`TBNo_`,`It_`),
  key `CorpNo_HCode` (`CorpNo_`,`HCode_`)
) default charset=utf8mb4;

-- WorkplanEntity
create table if not exists `WorkPlan` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `TBNo_` varchar(255) default '',
  `It_` int default 0,
  `TBDate_` date default null,
  `OrdNo_` varchar(255) default '',
  `OrdIt_` int default 0,
  `DeptCode_` varchar(255) default '',
  `ProcCode_` varchar(255) default '',
  `Num_` decimal(18,4) default 0,
  `BackNum_` decimal(18,4) default 0,
  `LotNo_` int default 0,
  `QRCode_` varchar(255) default '',
  `ToBA_` int default 0,
  `OriUP_` decimal(18,4) default 0,
  `Status_` int default 0,
  `Remark_` varchar(255) default '',
  `PrintTimes_` int default 0,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `PlanWorker_` varchar(30) default '',
  `PlanCar_` varchar(30) default '',
  `Carpenter_` varchar(30) default '',
  `Tailor_` varchar(30) default '',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- WorkStepEntity
create table if not exists `WorkStep` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(255) default '',
  `StepCode_` varchar(255) default '',
  `StepName_` varchar(255) default '',
  `ProcCode_` varchar(255) default '',
  `StdHour_` decimal(18,4) default 0,
  `StepWage_` decimal(18,4) default 0,
  `Piecework_` bit(1) default b'0',
  `BarcodeInspect_` bit(1) default b'0',
  `Disable_` bit(1) default b'0',
  `MakeType_` int default 0,
  `DataUpdate_` int default 0,
  `QualityInspection_` int default 0,
  `AutoEquipment_` bit(1) default b'0',
  `GroupName_` varchar(255) default '',
  `It_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- WPProcDetailEntity
create table if not exists `wpprocdetail` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `ProcCode_` varchar(28) default '',
  `Status_` int default 0,
  `OPNum_` decimal(18,4) default 0,
  `TFNum_` decimal(18,4) default 0,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`,`ProcCode_`)
) default charset=utf8mb4;


-- repair records, calendar, capacity, part items, lot and asset info, failure codes
-- LotNoInfoManager (a Mongo collection in the platform): the lot label fields of each company
create table if not exists `lotnoinfo` (
  `UID_` int not null auto_increment,
  `corpNo_` varchar(10) default '',
  `columns_` text,
  primary key (`UID_`)
) default charset=utf8mb4;
-- the central server's production devices (ApiProductionEquipment) and the sessions a device hands to staff (ApiCurrentUser)
create table if not exists `production_equipment` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `ProductCode_` varchar(30) default '',
  `MachineCode_` varchar(60) default '',
  `LineCode_` varchar(30) default '',
  `StepCode_` varchar(10) default '',
  `Workstation_` varchar(60) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`ProductCode_`)
) default charset=utf8mb4;
create table if not exists `user_token` (
  `UID_` int not null auto_increment,
  `Token_` varchar(60) default '',
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(30) default '',
  `ProductCode_` varchar(30) default '',
  `MachineCode_` varchar(60) default '',
  `StepCode_` varchar(10) default '',
  `LineCode_` varchar(30) default '',
  `ClientIP_` varchar(60) default '',
  `Language_` varchar(10) default '',
  `CreateTime_` datetime default null,
  primary key (`UID_`),
  key `Token_` (`Token_`)
) default charset=utf8mb4;
-- the finance module's fixed assets (SvrWareDept)
create table if not exists `waredept` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `AssetNo_` varchar(30) default '',
  `DeptCode_` varchar(30) default '',
  `ClassName_` varchar(60) default '',
  `WareName_` varchar(100) default '',
  `WareSpec_` varchar(100) default '',
  `Unit_` varchar(10) default '',
  `InDate_` date default null,
  `OutDate_` date default null,
  `TotalDeprecationMonth_` int default 0,
  `DeprecationMonth_` int default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`AssetNo_`)
) default charset=utf8mb4;

-- QC documents and statistics
-- TAppTBOptions / TbUtils (platform): the settings of each document type of a company
create table if not exists `tboptions` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(5) default '',
  `TBName_` varchar(30) default '',
  `DeptCode_` varchar(10) default '',
  `WorkFlowEnabled_` bit default 0,
  `AllowDraftPrint_` bit default 1,
  `LotNoSource_` int default 0,
  `FlowClass_` varchar(80) default '',
  `OriUPPoint_` int default 4,
  `AutoPrint_` bit default 0,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TB_`)
) default charset=utf8mb4;
-- GridColumnsManager (platform): the optional columns of a grid page that a user shows
create table if not exists `gridcolumns` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `Page_` varchar(80) default '',
  `Field_` varchar(60) default '',
  `Name_` varchar(60) default '',
  `Visible_` bit default 1,
  `It_` int default 0,
  primary key (`UID_`)
) default charset=utf8mb4;

-- BuildTBNo (platform): the last document number of each company, type and day
create table if not exists `tbno_seq` (
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(5) not null default '',
  `Date_` varchar(6) not null default '',
  `MaxNo_` int default 0,
  primary key (`CorpNo_`,`TB_`,`Date_`)
) default charset=utf8mb4;
-- HistoryLevel (platform): the operation log
create table if not exists `s_history` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `Level_` int default 0,
  `Log_` text,
  `AppDate_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;
-- CustomWorkflow (platform): the approvers of each document type, and the approval steps of each document
create table if not exists s_workflow_user (UID_ bigint not null auto_increment, CorpNo_ varchar(10) default '',
  TB_ varchar(5) default '', It_ int default 0, UserCode_ varchar(10) default '', primary key (UID_)) default charset=utf8mb4;
create table if not exists s_workflow_h (UID_ bigint not null auto_increment, CorpNo_ varchar(10) default '',
  TB_ varchar(5) default '', TBNo_ varchar(30) default '', It_ int default 0, FlowUser_ varchar(10) default '',
  Subject_ varchar(255) default '', Remark_ varchar(255) default '', Status_ int default 0, CheckRemark_ varchar(255) default '',
  CheckDate_ datetime default null, FlowClass_ varchar(80) default '', AppUser_ varchar(10) default '',
  AppDate_ datetime default null, primary key (UID_)) default charset=utf8mb4;
-- MVSender (platform): messages to users, and the events users subscribe to
create table if not exists s_message (UID_ bigint not null auto_increment, CorpNo_ varchar(10) default '',
  UserCode_ varchar(10) default '', Level_ int default 0, Subject_ varchar(255) default '', Content_ text,
  Status_ int default 0, AppUser_ varchar(10) default '', AppDate_ datetime default null, primary key (UID_)) default charset=utf8mb4;
create table if not exists s_msg_subscribe (UID_ bigint not null auto_increment, CorpNo_ varchar(10) default '',
  Event_ varchar(30) default '', UserCode_ varchar(10) default '', primary key (UID_)) default charset=utf8mb4;
-- ExportExcelQueue (platform): the Excel exports of searches, run by a worker of the program
create table if not exists `export_excel` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `Service_` varchar(80) default '',
  `Download_` varchar(80) default '',
  `ExportKey_` varchar(40) default '',
  `DataIn_` longtext,
  `Title_` varchar(120) default '',
  `FuncCode_` varchar(120) default '',
  `Status_` int default 0,
  `FileName_` varchar(255) default '',
  `Message_` text,
  `CreateTime_` datetime default null,
  `FinishTime_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- make orders and dispatch (work plans)
-- the platform's company and user options (CorpOption / UserOption stand-ins)
create table if not exists `corp_options` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(80) default '',
  `Value_` varchar(255) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;
create table if not exists `user_options` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `Code_` varchar(80) default '',
  `Value_` varchar(255) default '',
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`UserCode_`,`Code_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;

-- make plan, MRP, purchase plan, estimates
-- the product data module's BOM: head (BOMH), products (BOMB) and process route (BOML2); materials are BOML1
create table if not exists `BOMH` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(5) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` date default null,
  `ManageNo_` varchar(30) default '',
  `CusCode_` varchar(10) default '',
  `Ver_` int default 0,
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `UpdatePartLevel_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
create table if not exists `BOMB` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `PartCode_` varchar(30) default '',
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`PartCode_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
create table if not exists `BOML2` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `ProcCode_` varchar(10) default '',
  `BomType_` varchar(10) default '',
  `ProcUP_` decimal(18,4) default 0,
  `MakeUP_` decimal(18,4) default 0,
  `StandardTime_` decimal(18,4) default 0,
  `EndProcess_` bit(1) default b'0',
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
-- the stock module's alternate parts: a part (PartCode_) may be replaced by another (RePartCode_)
create table if not exists `partreplace` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `RePartCode_` varchar(30) default '',
  `Disable_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`PartCode_`)
) default charset=utf8mb4;

-- process routes, step and processing quotes, progress, efficiency and cost statistics
-- MyOss (platform file store): the files of a part or document
create table if not exists s_oss_file (file_id_ varchar(32) not null, corp_no_ varchar(10) default '',
  form_id_ varchar(60) default '', key1_ varchar(60) default '', key2_ varchar(60) default '', name_ varchar(255) default '',
  size_ int default 0, content_ longblob, create_user_ varchar(10) default '', create_time_ datetime default null,
  primary key (file_id_)) default charset=utf8mb4;
-- ShoppingImpl (platform): the document each user is adding parts to
create table if not exists `shopping` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `TB_` varchar(5) default '',
  `TBNo_` varchar(30) default '',
  `Num_` int default 0,
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
-- SyncERP (platform): the documents waiting to be sent to the company's own ERP
create table if not exists `SyncERP` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Class_` varchar(30) default '',
  `TBNo_` varchar(30) default '',
  `Data_` longtext,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
-- sales returns (the sales module): TAppODToTB.getDetailOut lists them against the order
create table if not exists `TranB2H` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TB_` varchar(5) default '',
  `TBNo_` varchar(30) default '',
  `TBDate_` date default null,
  `CusCode_` varchar(30) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
create table if not exists `TranB2B` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(30) default '',
  `It_` int default 0,
  `PartCode_` varchar(30) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(10) default '',
  `Num_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `ManageNo_` varchar(60) default '',
  `BCNo_` varchar(30) default '',
  `BCIt_` int default 0,
  `Remark_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- part barcodes, outer boxes and pallets
-- the print stand-ins (ApiSendPrintLocal, ApiReportLocal, SvrRemotePrint): print devices, report files of each
-- print class, the report a client printed with last, and the print jobs with the PDF that each one made
create table if not exists `print_machine` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `MachineCode_` varchar(30) default '',
  `MachineName_` varchar(60) default '',
  `PrintName_` varchar(100) default '',
  primary key (`UID_`)
) default charset=utf8mb4;
create table if not exists `print_report` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Class_` varchar(60) default '',
  `Code_` varchar(30) default '',
  `ReportName_` varchar(60) default '',
  `FileType_` int default 0,
  `FileName_` varchar(100) default '',
  `FileMD5_` varchar(32) default '',
  `Url_` varchar(255) default '',
  `Params_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_code` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;
create table if not exists `print_last_report` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `WebID_` varchar(60) default '',
  `RptCode_` varchar(30) default '',
  `ReportFile_` varchar(100) default '',
  `RptHead_` varchar(100) default '',
  `MachineNo_` varchar(30) default '',
  `DeviceName_` varchar(100) default '',
  `LineHeight_` int default 0,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;
create table if not exists `print_queue` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `UserCode_` varchar(10) default '',
  `RptClass_` varchar(60) default '',
  `RptCode_` varchar(30) default '',
  `RptTitle_` varchar(100) default '',
  `RptNum_` int default 0,
  `RptLineHeight_` int default 0,
  `FileName_` varchar(100) default '',
  `FileMD5_` varchar(32) default '',
  `MachineCode_` varchar(30) default '',
  `PrintName_` varchar(100) default '',
  `TBNo_` varchar(30) default '',
  `IsView_` bit(1) default b'0',
  `IsPDF_` bit(1) default b'0',
  `PrintData_` mediumtext,
  `Pdf_` longblob,
  `Status_` int default 0,
  `CreateTime_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;

-- transfer documents (ML, NA, RW, TF, AA), requisition MRP queues, department stock
-- CusMenus (platform): the optional menus a company has ordered
create table if not exists `cus_menus` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `MenuCode_` varchar(60) default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`MenuCode_`)
) default charset=utf8mb4;
-- GetSupProductPrice (platform): the quotes of a supplier for a part
create table if not exists `SupProductPrice` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `SupCode_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `Currency_` varchar(10) default '',
  `Unit_` varchar(10) default '',
  `MinNum_` decimal(18,4) default 0,
  `OriUP_` decimal(18,4) default 0,
  `GoodUP_` decimal(18,4) default 0,
  `IsDB_` bit(1) default b'0',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`SupCode_`,`PartCode_`)
) default charset=utf8mb4;
-- the stock module's month stock of a part in a warehouse (GetStockDetail)
create table if not exists `StockNum` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` varchar(6) default '',
  `PartCode_` varchar(30) default '',
  `CWCode_` varchar(30) default '',
  `Stock_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`YM_`,`PartCode_`,`CWCode_`)
) default charset=utf8mb4;
-- DitengCommon.getPoint (platform): decimal places of the quantities of a unit
create table if not exists `part_unit` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(10) default '',
  `Point_` int default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`Code_`)
) default charset=utf8mb4;
-- PurLog (purchase module): changes of purchase quantities
create table if not exists `PurLog` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `Type_` int default 0,
  `PartCode_` varchar(30) default '',
  `OldNum_` decimal(18,4) default 0,
  `NewNum_` decimal(18,4) default 0,
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
-- StockDetailBook (stock module): monthly stock of a part in a warehouse, and the log of its movements
create table if not exists `StockNum` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` varchar(6) default '',
  `PartCode_` varchar(30) default '',
  `CWCode_` varchar(30) default '',
  `Stock_` decimal(18,4) default 0,
  `InNum_` decimal(18,4) default 0,
  `InAmount_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`YM_`,`PartCode_`,`CWCode_`)
) default charset=utf8mb4;
create table if not exists `StockNumLog` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` date default null,
  `Type_` int default 0,
  `PartCode_` varchar(30) default '',
  `CWCode_` varchar(30) default '',
  `Num_` decimal(18,4) default 0,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
-- APAmountBook (payables module): monthly payable amount of a supplier
create table if not exists `APAmount` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` varchar(6) default '',
  `ObjCode_` varchar(10) default '',
  `Currency_` varchar(10) default '',
  `InitAmount_` decimal(18,4) default 0,
  `AddAmount_` decimal(18,4) default 0,
  `TaxAmount_` decimal(18,4) default 0,
  `EndAmount_` decimal(18,4) default 0,
  primary key (`UID_`)
) default charset=utf8mb4;
-- TAppACLockedSet (accounting module): the months whose business is closed
create table if not exists `ACLockedSet` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` varchar(6) default '',
  `BusinessClose_` bit(1) default b'0',
  `Changed_` bit(1) default b'0',
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`)
) default charset=utf8mb4;

-- UpdateProcStock: monthly in-process stock of a part in a department and process
create table if not exists `procstock` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` int default 0,
  `DeptCode_` varchar(28) default '',
  `ProcCode_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `Init_` decimal(18,4) default 0,
  `InNum_` decimal(18,4) default 0,
  `OutNum_` decimal(18,4) default 0,
  `SrcapNum_` decimal(18,4) default 0,
  `Stock_` decimal(18,4) default 0,
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`YM_`,`DeptCode_`,`ProcCode_`,`PartCode_`)
) default charset=utf8mb4;
create table if not exists `transecurity` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(30) default '',
  `It_` int default 0,
  `TBDate_` date default null,
  `PartCode_` varchar(30) default '',
  `SecurityCode_` varchar(60) default '',
  `CWCode_` varchar(30) default '',
  `Final_` bit(1) default b'0',
  `Remark_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`)
) default charset=utf8mb4;
-- the security codes of parts (product data module) and the outsourcing receipt line that scanned each in
create table if not exists `partsecurity` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `SecurityCode_` varchar(60) default '',
  `PartCode_` varchar(30) default '',
  `LotNo_` varchar(30) default '',
  `OutBoxCode_` varchar(60) default '',
  `ABNo_` varchar(30) default '',
  `ABIt_` int default 0,
  `CWCode_` varchar(30) default '',
  `Status_` int default 0,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`SecurityCode_`),
  key `ix_ab` (`CorpNo_`,`ABNo_`,`ABIt_`)
) default charset=utf8mb4;
-- work reporting, piece work and salary, serial-number scanning
create table if not exists `workpieceh` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `TBDate_` datetime default null,
  `Shift_` int default 0,
  `Amount_` decimal(18,4) default 0,
  `THour_` decimal(18,4) default 0,
  `Remark_` varchar(255) default '',
  `Status_` int default 0,
  `Final_` bit(1) default b'0',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  `UpdateUser_` varchar(10) default '',
  `UpdateDate_` datetime default null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
create table if not exists `workpieceb` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(20) default '',
  `It_` int default 0,
  `PartCode_` varchar(30) default '',
  `Desc_` varchar(255) default '',
  `Spec_` varchar(255) default '',
  `Unit_` varchar(10) default '',
  `ProcCode_` varchar(30) default '',
  `StepCode_` varchar(30) default '',
  `Num_` decimal(18,4) default 0,
  `SrcapNum_` decimal(18,4) default 0,
  `Rate1_` decimal(18,4) default 0,
  `StepTimes_` int default 0,
  `FinishPartRate_` decimal(18,4) default 0,
  `OriUP_` decimal(18,6) default 0,
  `OriAmount_` decimal(18,4) default 0,
  `OrdNo_` varchar(20) default '',
  `OrdIt_` int default 0,
  `ToOP_` int default 0,
  `OPNo_` varchar(20) default '',
  `Remark_` varchar(255) default '',
  `Final_` bit(1) default b'0',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`)
) default charset=utf8mb4;
create table if not exists `t_lotno_total` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `LotNo_` varchar(50) default '',
  `OutNum_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`PartCode_`,`LotNo_`)
) default charset=utf8mb4;

-- the customers' own part records (a Mongo collection in the platform): model and remark that a customer gives a part
create table if not exists `cuspart` (
  `UID_` int not null auto_increment,
  `corpNo_` varchar(10) default '',
  `cusCode_` varchar(30) default '',
  `partCode_` varchar(30) default '',
  `cusModel_` varchar(255) default '',
  `remark_` varchar(255) default '',
  primary key (`UID_`),
  key `corpNo_` (`corpNo_`,`cusCode_`,`partCode_`)
) default charset=utf8mb4;

-- part barcodes (continued)
-- the scans of part barcodes (SvrPartBarcode.saveBarcode, MakingConsumer) and the serial numbers of parts
create table if not exists `tranbarcode` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `TBNo_` varchar(30) default '',
  `It_` int default 0,
  `Barcode_` varchar(30) default '',
  `ProcCode_` varchar(30) default '',
  `OPNo_` varchar(30) default '',
  `ABNo_` varchar(30) default '',
  `BCNo_` varchar(30) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`Barcode_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`)
) default charset=utf8mb4;
create table if not exists `partserialnumber` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `SerialNumber_` varchar(30) default '',
  `InsertDate_` date default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`SerialNumber_`)
) default charset=utf8mb4;
create table if not exists `linestock` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(20) default '',
  `tb_it_` int default 0,
  `dept_code_` varchar(28) default '',
  `line_code_` varchar(28) default '',
  `part_code_` varchar(30) default '',
  `date_` datetime default null,
  `in_num_` decimal(18,4) default 0,
  `out_num_` decimal(18,4) default 0,
  `srcap_num_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `corp_no_` (`corp_no_`,`tb_no_`,`tb_it_`)
) default charset=utf8mb4;
-- the platform's department notices (SvrDeptNoticeIF, SvrCardShopNotification) and the labels they are bound to
create table if not exists `t_dept_notice_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(30) default '',
  `tb_date_` date default null,
  `title_` varchar(120) default '',
  `content_` text,
  `send_dept_` varchar(30) default '',
  `send_time_` datetime default null,
  `receive_depts_` varchar(255) default '',
  `receive_users_` varchar(255) default '',
  `validity_date_` date default null,
  `status_` int default 0,
  primary key (`UID_`),
  key `corp_no_` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;
create table if not exists `t_dept_notice_label` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(30) default '',
  `label_key_` varchar(60) default '',
  primary key (`UID_`),
  key `corp_no_` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;

-- dashboard cards, panels and analysis services
-- SysMenuList (platform): the sample data that a menu or dashboard card shows instead of its own figures
create table if not exists `sys_menus` (
  `UID_` bigint not null auto_increment,
  `Code_` varchar(80) default '',
  `SampleData_` text,
  primary key (`UID_`),
  key `Code_` (`Code_`)
) default charset=utf8mb4;
-- the platform's report messages: the latest result of each report service of a company, shown by its stencil
create table if not exists `ReportMsg` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Class_` varchar(80) default '',
  `Data_` longtext,
  `ReportType_` int default 0,
  `Sort_` int default 0,
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`Class_`)
) default charset=utf8mb4;
-- the cost module's monthly unit cost of a self-made part
create table if not exists `ProductCost` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `YM_` varchar(6) default '',
  `PartCode_` varchar(30) default '',
  `TotalUP_` decimal(18,6) default 0,
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`YM_`,`PartCode_`)
) default charset=utf8mb4;
-- a linked supplier's parts mapped to the parts of its customer company (CusPart_ of company CusCorpNo_)
create table if not exists `part_cus` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `CusCorpNo_` varchar(10) default '',
  `PartCode_` varchar(30) default '',
  `CusPart_` varchar(30) default '',
  primary key (`UID_`),
  key `ix_part` (`CorpNo_`,`CusCorpNo_`,`PartCode_`)
) default charset=utf8mb4;
-- the cloud warehouse's inbound applications (IW) for the goods receipts of its entrusting companies
create table if not exists `inbound_apply_h` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(30) default '',
  `tb_date_` date default null,
  `status_` int default 0,
  `entrust_code_` varchar(10) default '',
  `sup_code_` varchar(30) default '',
  `src_no_` varchar(30) default '',
  `num_` decimal(18,4) default 0,
  `amount_` decimal(18,4) default 0,
  `remark_` varchar(255) default '',
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;
create table if not exists `inbound_apply_b` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) default '',
  `tb_no_` varchar(30) default '',
  `it_` int default 0,
  `part_code_` varchar(30) default '',
  `desc_` varchar(255) default '',
  `spec_` varchar(255) default '',
  `unit_` varchar(20) default '',
  `num_` decimal(18,4) default 0,
  `price_` decimal(18,4) default 0,
  `amount_` decimal(18,4) default 0,
  primary key (`UID_`),
  key `ix_tb_no` (`corp_no_`,`tb_no_`)
) default charset=utf8mb4;
-- the reasons given for discounts (TAppCoupon)
create table if not exists `coupon_subject` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Subject_` varchar(255) default '',
  `AppUser_` varchar(10) default '',
  `AppDate_` datetime default null,
  primary key (`UID_`),
  key `ix_subject` (`CorpNo_`,`Subject_`)
) default charset=utf8mb4;
