/*
 * Strips, checks and truncates Chinese personal names; the convert functions normalize then cut to
 * 5 or 10 characters, and matchName compares normalized forms.
 */
package cn.sellelia.zhangyi.common.kit

import kotlin.text.Regex
import kotlin.text.isBlank

object Strings {
    /**
     * Needs two or more characters of CJK, dot or middle dot, ending in CJK, so "张·三" passes and
     * "张·" fails.
     */
    private val NAME_REGEX = Regex("^[\\u4e00-\\u9fa5.·]{1,}[\\u4e00-\\u9fa5]$")

    fun maxLength(s:String,length:Int):String {
        require(length>0)
        return if(s.length<=length){
            s
        }else{
            s.substring(0,length)
        }
    }

    fun normalizeName(name:String,defaultName:String="普通号"):String{
        // Removes every non-CJK run, middle dot included: "张·三 A" becomes "张三".
        val result = name.replace(Regex("[^\\u4e00-\\u9fa5]+"),"")
        return  if(result.isBlank()) defaultName else result
    }

    fun validateName(name:String):Boolean{
        return NAME_REGEX.matches(name)
    }

    fun convertToPhrase(s:String):String{
        return maxLength(normalizeName(s),5)
    }

    fun convertToThing(s:String):String{
        return maxLength(s,20)
    }

    fun convertToName(s:String):String{
        return maxLength(normalizeName(s),10)
    }

    //比较两个姓名是否相同
    fun matchName(name1:String,name2:String):Boolean{
        return normalizeName(name1)== normalizeName(name2)
    }
}
