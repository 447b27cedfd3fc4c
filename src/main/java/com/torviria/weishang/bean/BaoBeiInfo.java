/*
 * Holds one product listing as strings: creator contact fields, timing, store, counters and flags.
 * It is Serializable so it can be passed whole. Only the price and promotion setters do any work.
 * Both turn empty input into "0.00" and reformat any other value through the shared fnum pattern,
 * so their getters return two-decimal text. Every other setter stores what it gets unchanged.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BaoBeiInfo implements Serializable {
	private String id;
	private String userId;
	private String productName;
	private String productClassId;
	private String score;
	private String startCount;
	private String areasCH;
	private String createUserRealName;
	private String createUserMic;
	private String productClassTypeNames;
    private String createUserPhone;
    private String startTime;
    private String endTime;
    private String storeId;
    private String isPreferential;
    private String notReadCount;
    private String createUserImage;
    /**
     * Starts as "0", so reading it before any setter call gives "0" rather than null.
     */
    private String replyCount = "0";
    private String isRecommend;
    private String isTop;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(String replyCount) {
        this.replyCount = replyCount;
    }

    public String getComprehensive() {
        return comprehensive;
    }

    public void setComprehensive(String comprehensive) {
        this.comprehensive = comprehensive;
    }

    /**
     * Has the same default of "0" as replyCount. It is declared here among the accessors, as
     * isDel, createTime, modifyTime and promotion are further down.
     */
    private String comprehensive="0";
    public String getStartTime() {
		return startTime;
	}

	public String getIsPreferential() {
		return isPreferential;
	}

	public void setIsPreferential(String isPreferential) {
		this.isPreferential = isPreferential;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	private String productDesc;
	private String productPrice;
	private String productUPrice;
	private String images;
	private String productImages;
	private String productSpe;
	private String facadeImage;
	/**
	 * Pattern "##0.00" keeps at least one integer digit and exactly two decimals, with no
	 * grouping: 12.5 becomes 12.50, .5 becomes 0.50 and 12345 becomes 12345.00. The decimal
	 * separator follows the default locale.
	 */
	private DecimalFormat fnum= new DecimalFormat("##0.00");  

	public String getNotReadCount() {
		return notReadCount;
	}

	public void setNotReadCount(String notReadCount) {
		this.notReadCount = notReadCount;
	}

	public String getFacadeImage() {
		return facadeImage;
	}

	public void setFacadeImage(String facadeImage) {
		this.facadeImage = facadeImage;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProductImages() {
		return productImages;
	}

	public void setProductImages(String productImages) {
		this.productImages = productImages;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductClassId() {
		return productClassId;
	}

	public void setProductClassId(String productClassId) {
		this.productClassId = productClassId;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getScore() {
		return score;
	}


	public void setScore(String score) {
		this.score = score;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		// Null, empty or all-blank text becomes "0.00". The trim only serves this test, because
		// the untrimmed string goes to BigDecimal. So " 5" or any non-numeric text throws
		// NumberFormatException and leaves productPrice unchanged.
		if(productPrice==null||productPrice.trim().length()<=0){
			productPrice="0.00";
		}else{
			BigDecimal bigPrice = new BigDecimal(productPrice);  
			// Rounds to two places with DecimalFormat's default half-even mode. Because BigDecimal
			// holds the value exactly, 0.456 gives 0.46 and 1.005 gives 1.00.
			productPrice=fnum.format(bigPrice);
		}
		this.productPrice = productPrice;
	}

	public String getProductUPrice() {
		return productUPrice;
	}

	public void setProductUPrice(String productUPrice) {
		// Unlike productPrice, this value is stored as given, with no formatting.
		this.productUPrice = productUPrice;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getProductSpe() {
		return productSpe;
	}

	public void setProductSpe(String productSpe) {
		this.productSpe = productSpe;
	}

	public String getStartCount() {
		return startCount;
	}

	public void setStartCount(String startCount) {
		this.startCount=startCount;
	}

	public String getAreasCH() {
		return areasCH;
	}

	public void setAreasCH(String areasCH) {
		this.areasCH = areasCH;
	}

	public String getCreateUserRealName() {
		return createUserRealName;
	}

	public void setCreateUserRealName(String createUserRealName) {
		this.createUserRealName = createUserRealName;
	}

	public String getCreateUserMic() {
		return createUserMic;
	}

	public void setCreateUserMic(String createUserMic) {
		this.createUserMic = createUserMic;
	}

	public String getProductClassTypeNames() {
		return productClassTypeNames;
	}

	public void setProductClassTypeNames(String productClassTypeNames) {
		this.productClassTypeNames = productClassTypeNames;
	}

	public String getCreateUserPhone() {
		return createUserPhone;
	}

	public void setCreateUserPhone(String createUserPhone) {
		this.createUserPhone = createUserPhone;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getIsDel() {
		return isDel;
	}
	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
	public String getCreateUserImage() {
		return createUserImage;
	}

	public void setCreateUserImage(String createUserImage) {
		this.createUserImage = createUserImage;
	}
	/**
	 * These three stay plain strings and are never parsed in this class.
	 */
	private String isDel;
	private String createTime;
	private String modifyTime;

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        // Normalised the same way as setProductPrice: blank gives "0.00", "7" gives "7.00", and
        // unparsable text throws before the field is set.
        if(promotion==null||promotion.trim().length()<=0){
            promotion="0.00";
        }else{
            BigDecimal bigPrice = new BigDecimal(promotion);
            promotion=fnum.format(bigPrice);
        }
        this.promotion = promotion;
    }

    private String promotion;

    /**
     * isRecommend and isTop are kept as raw strings, and their values are not checked.
     */
    public String getIsRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(String isRecommend) {
        this.isRecommend = isRecommend;
    }

    public String getIsTop() {
        return isTop;
    }

    public void setIsTop(String isTop) {
        this.isTop = isTop;
    }
}
