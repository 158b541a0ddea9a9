/*
 * Builds the form fields for a local-life listing category: three fields, each with a label and a
 * hint. forCategory matches the category key and passes three "label|hint" spec strings to fields,
 * which splits each one through field into a Field. Keys with no case of their own get a generic
 * default set, so every call returns a new array of exactly three Fields.
 */
package com.solvizo.sharepoints;

final class LocalLifeFormTemplates {
    /**
     * The private constructor blocks instances, so callers use only the static forCategory.
     */
    private LocalLifeFormTemplates() {}

    /**
     * Holds a display label and the hint shown with it. Both are final and set once in the
     * constructor.
     */
    static final class Field {
        final String label;
        final String hint;

        Field(String label, String hint) {
            this.label = label;
            this.hint = hint;
        }
    }

    /**
     * A switch on a String throws NullPointerException when category is null. Matching is exact
     * and case-sensitive, so "Bar" falls through to the default.
     */
    static Field[] forCategory(String category) {
        switch (category) {
            case "dating": return fields("活动主题与参与条件|仅限合法线下兴趣社交活动","活动时间、人数与费用|禁止填写征婚交易或敏感个人资料","公共活动地点与报名方式|请勿公开他人联系方式");
            case "bar": return fields("场所类型与现场活动|请注明演出或活动内容","消费规则与年龄要求|请如实说明入场及消费规则","所在区域与营业时段|例如：河西街区，需预约");
            case "ktv": return fields("包厢类型与可容纳人数|例如：中包，4-6人","收费时段与消费规则|例如：按小时计费，规则提前说明","门店区域与营业时间|例如：中心街，18:00-次日02:00");
            case "elder": return fields("陪护内容与服务边界|不提供诊断、治疗或护理操作","服务时长、价格与人员要求|不得夸大资质或服务效果","服务区域、预约方式与紧急联系人|请妥善保护老人信息");
            case "kids": return fields("活动项目与适合年龄|例如：室内乐园，3-8岁","门票价格与陪同要求|例如：单人票，儿童需成人陪同","地址、开放时间与预约方式|请注明节假日安排");
            case "pet": return fields("宠物服务类型与适用对象|例如：猫咪洗护，需说明体型限制","服务价格、时长与注意事项|请说明疫苗或健康要求","服务地址或上门范围|例如：门店地址，城区可预约");
            case "food": return fields("菜系或主打产品|例如：川菜、手作饮品","人均价格与优惠内容|例如：人均45元，午市套餐","门店区域与营业时段|例如：人民路附近，10:00-21:00");
            case "bath": return fields("场所类型与服务内容|请注明合法经营项目","门票、套餐与使用限制|如实说明有效期及节假日规则","地址、营业时段与预约方式|例如：城区，需提前预约");
            case "hotel": return fields("住宿类型与房间配置|例如：家庭旅馆，双床房","价格、入住与退订规则|例如：每晚260元，入住需登记","所在区域与可订日期|例如：车站附近，周五至周日");
            case "entertainment": return fields("项目类型与适合人群|例如：桌游，适合朋友聚会","收费方式与预约要求|例如：按小时计费，需提前预约","地点与可玩时段|例如：新区广场旁，周末营业");
            case "massage": return fields("服务项目与服务边界|请仅填写合法健康服务项目","明码标价与服务时长|例如：足部护理，60分钟/98元","门店区域与预约时段|例如：商圈内，需提前预约");
            case "rent": return fields("房屋位置、户型与面积|请勿填写完整门牌或住户隐私","租金、押付方式与费用|注明中介身份及其他收费","起租日期、看房时间与要求|房源信息应真实可核验");
            case "repair": return fields("维修品类与服务范围|例如：家电维修，不含未确认项目","上门费、检测费与报价规则|例如：检测后先报价再维修","服务区域与可预约时间|例如：城区，工作日预约");
            case "beauty": return fields("护理或美发项目|请勿使用医疗功效宣传","项目价格、时长与预约规则|明码标价，不使用绝对化承诺","门店位置与营业时段|例如：城区，周一至周日");
            case "housekeeping": return fields("家政项目与清洁范围|例如：日常保洁，不含高空作业","收费标准、时长与验收方式|说明耗材、加项及取消规则","服务区域与预约时间|例如：城区，提前一天预约");
            case "ride": return fields("骑行路线、距离与难度|仅发布公开合法路线","集合时间、人数与装备要求|说明是否需要自备头盔","集合点与天气调整规则|请遵守交通法规");
            case "travel": return fields("目的地、路线与行程天数|不得发布未经许可的旅游经营服务","费用标准、包含项与人数|请说明费用和安全责任","集合地点、日期与取消规则|行程安排须真实清楚");
            case "lock": return fields("经营主体与公安备案编号|请填写可核验的备案信息","许可服务范围与明码报价|不得发布开锁技术或规避核验内容","服务区域与联系电话|通过资质审核后展示");
            case "outdoor": return fields("活动项目、路线与难度|请标明风险等级和适合人群","集合时间、人数与费用|说明装备要求及费用包含项","集合地点与天气取消规则|安全事项需提前告知");
            case "flower": return fields("花材、款式与适用场景|例如：玫瑰花束，生日祝福","价格区间与定制要求|例如：100-300元，可提前定制","配送区域与可送达时间|例如：城区，提前一天预约");
            case "recycle": return fields("物品名称与新旧程度|例如：实木书桌，八成新","转让价格与交易方式|例如：120元，可当面验货","所在区域与可交易时间|例如：城东，周末自提");
            case "dental": return fields("机构名称与执业资质信息|仅发布可核验的正规医疗机构","诊疗科目与预约方式|不得承诺疗效或替代医生诊断","机构地址与接诊时段|请保护患者个人隐私");
            // Any key not listed above gets these generic fields rather than an error.
            default: return fields("服务内容与适用对象|请如实说明","价格或参与规则|请清晰明码标价","所在区域与时间|请勿填写敏感个人信息");
        }
    }

    /**
     * Keeps the argument order, so a, b and c become elements 0, 1 and 2.
     */
    private static Field[] fields(String a, String b, String c) {
        return new Field[]{field(a), field(b), field(c)};
    }

    // Each spec has the form "label|hint".
    private static Field field(String spec) {
        // Splits at the first '|', so a hint may itself contain '|': for "a|b|c" the label is "a"
        // and the hint is "b|c". With no '|', index is -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int index = spec.indexOf('|');
        return new Field(spec.substring(0, index), spec.substring(index + 1));
    }
}
